/*
 * Maps one JSON object onto DeletePicturesModle, so the input must be an object rather than an
 * array; parse errors travel as the cause of AlbumConnectException.
 */
package cn.teldebex.xiaoxin.album.api.builder;

import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.model.DeletePicturesModle;

import com.google.gson.Gson;

public class DeletePicturesJsonBuilder extends JsonBuilder<DeletePicturesModle> {

	
	Gson gson = new Gson();
	
	@Override
	public DeletePicturesModle build(String jsonString)
			throws AlbumConnectException {
		try {
			return gson.fromJson(jsonString, DeletePicturesModle.class);
		}catch(Exception e) {
			throw new AlbumConnectException(e);
		}
	}

}
