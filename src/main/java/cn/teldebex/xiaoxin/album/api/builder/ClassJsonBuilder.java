/*
 * Parses a JSON array into a list of ClassModel; unlike several sibling builders, it keeps the
 * Gson exception as the cause of AlbumConnectException.
 */
package cn.teldebex.xiaoxin.album.api.builder;

import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.model.ClassModel;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class ClassJsonBuilder extends JsonBuilder<List<ClassModel>> {

	/**
	 * Hides the protected gson field inherited from JsonBuilder.
	 */
	Gson gson = new Gson();

	@Override
	public List<ClassModel> build(String jsonString)
			throws AlbumConnectException {
		try {
			return gson.fromJson(jsonString, new TypeToken<List<ClassModel>>(){}
			.getType());
		}catch(Exception e) {
			throw new AlbumConnectException(e);
		}
	}

}
