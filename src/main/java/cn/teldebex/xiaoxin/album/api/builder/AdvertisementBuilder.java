/*
 * Turns a JSON array string into a list of Advertisement objects using a fresh Gson per call,
 * reporting any parse failure as AlbumConnectException.
 */
package cn.teldebex.xiaoxin.album.api.builder;

import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.entity.Advertisement;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class AdvertisementBuilder extends JsonBuilder<List<Advertisement>> {

	@Override
	public List<Advertisement> build(String jsonString)
			throws AlbumConnectException {
		Gson gson = new Gson();
		try {
			// The TypeToken keeps the element type, so Gson builds Advertisement items.
			return gson.fromJson(jsonString,new TypeToken<List<Advertisement>>(){}.getType());
		}catch(Exception e) {
			throw new AlbumConnectException();
		}
	}

}
