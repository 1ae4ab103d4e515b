/*
 * Maps a single JSON object onto CreateAlbumModel with Gson, wrapping any failure as the cause of
 * an AlbumConnectException.
 */
package cn.teldebex.xiaoxin.album.api.builder;

import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.model.CreateAlbumModel;

import com.google.gson.Gson;

public class CreateAlbumJsonBuilder extends JsonBuilder<CreateAlbumModel> {
	
	/**
	 * Hides the inherited gson field.
	 */
	Gson gson = new Gson();

	@Override
	public CreateAlbumModel build(String jsonString)
			throws AlbumConnectException {
		try {
			return gson.fromJson(jsonString,CreateAlbumModel.class);
		}catch(Exception e) {
			throw new AlbumConnectException(e);
		}
	}
	

}
