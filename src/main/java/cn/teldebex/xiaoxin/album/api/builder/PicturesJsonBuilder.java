/*
 * Parses a JSON array into a list of PicturesModle, passing Gson's exception along as the cause of
 * AlbumConnectException.
 */
package cn.teldebex.xiaoxin.album.api.builder;

import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.model.PicturesModle;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class PicturesJsonBuilder extends JsonBuilder<List<PicturesModle>> {

	
	/**
	 * Hides the inherited gson field; build reads this one.
	 */
	Gson gson = new Gson();
	
	@Override
	public List<PicturesModle> build(String jsonString)
			throws AlbumConnectException {
		try {
			return gson.fromJson(jsonString,new TypeToken<List<PicturesModle>>(){}.getType());
		}catch(Exception e) {
			throw new AlbumConnectException(e);
		}
	}

}
