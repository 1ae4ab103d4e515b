package cn.teldebex.xiaoxin.album.api.builder;

import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.model.PicturesModle;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class PicturesJsonBuilder extends JsonBuilder<List<PicturesModle>> {

	
	/**
	 * Hides the inherited gson field.
	 */
	Gson gson = new Gson();
	
	@Override
	public List<PicturesModle> build(String jsonString)
			throws AlbumConnectException {
		List<PicturesModle> list;
		try {
			// Null or empty input gives null; malformed JSON is rethrown with the Gson error as
			// its cause.
			list = gson.fromJson(jsonString,new TypeToken<List<PicturesModle>>(){}.getType());
			return list;
		}catch(Exception e) {
			throw new AlbumConnectException(e);
		}
	}

}
