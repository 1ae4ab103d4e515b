/*
 * Parses a JSON array string into a list of AlbumModel objects; a Gson failure becomes an
 * AlbumConnectException with no cause attached.
 */
package cn.teldebex.xiaoxin.album.api.builder;

import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.model.AlbumModel;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class AlbumJsonBuilder extends JsonBuilder<List<AlbumModel>> {

	/**
	 * Hides the inherited gson field; build uses this instance.
	 */
	Gson gson = new Gson();

	@Override
	public List<AlbumModel> build(String jsonString)
			throws AlbumConnectException {
		try {
			return gson.fromJson(jsonString,
					new TypeToken<List<AlbumModel>>() {
					}.getType());
		} catch (Exception e) {
			throw new AlbumConnectException();
		}
	}
}
