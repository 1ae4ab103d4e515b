/*
 * Reads one JSON object into HonourWallModle with a Gson created per call; a failure yields an
 * AlbumConnectException without message or cause.
 */
package cn.teldebex.xiaoxin.album.api.builder;

import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.model.HonourWallModle;

import com.google.gson.Gson;

public class HonourWallBuilder  extends JsonBuilder<HonourWallModle> {

	@Override
	public HonourWallModle build(String jsonString)
			throws AlbumConnectException {
		Gson gson = new Gson();
		try {
			return gson.fromJson(jsonString,HonourWallModle.class);
		}catch(Exception e) {
			throw new AlbumConnectException();
		}
	}

}
