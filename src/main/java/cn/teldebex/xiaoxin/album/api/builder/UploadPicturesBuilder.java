/*
 * Maps one JSON object onto UploadPicturesModle and keeps the Gson exception as the cause when
 * parsing fails.
 */
package cn.teldebex.xiaoxin.album.api.builder;

import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.model.UploadPicturesModle;

import com.google.gson.Gson;

public class UploadPicturesBuilder extends JsonBuilder<UploadPicturesModle> {
	
	/**
	 * Hides the inherited gson field.
	 */
	Gson gson = new Gson();

	@Override
	public UploadPicturesModle build(String jsonString)
			throws AlbumConnectException {
		try {
			return gson.fromJson(jsonString, UploadPicturesModle.class);
		}catch(Exception e) {
			throw new AlbumConnectException(e);
		}
	}

}
