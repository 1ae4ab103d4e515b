/*
 * Maps one JSON object onto ProfileModle with a fresh Gson; any failure is rethrown as an
 * AlbumConnectException carrying no cause.
 */
package cn.teldebex.xiaoxin.album.api.builder;

import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.model.ProfileModle;

import com.google.gson.Gson;

public class ProfileBuilder extends JsonBuilder<ProfileModle> {

	@Override
	public ProfileModle build(String jsonString)
			throws AlbumConnectException {
		Gson gson = new Gson();
		try {
			return gson.fromJson(jsonString,ProfileModle.class);
		}catch(Exception e) {
			throw new AlbumConnectException();
		}
	}

}
