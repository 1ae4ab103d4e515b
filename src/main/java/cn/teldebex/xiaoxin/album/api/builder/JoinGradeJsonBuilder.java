/*
 * Parses a JSON array into a list of JoinGradeModel; any Gson error becomes a bare
 * AlbumConnectException.
 */
package cn.teldebex.xiaoxin.album.api.builder;

import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.model.JoinGradeModel;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class JoinGradeJsonBuilder  extends JsonBuilder<List<JoinGradeModel>>{

	/**
	 * Hides the inherited gson field; this instance is the one build uses.
	 */
	Gson gson = new Gson();
	@Override
	public List<JoinGradeModel> build(String jsonString)
			throws AlbumConnectException {
		try {
			return gson.fromJson(jsonString,new TypeToken<List<JoinGradeModel>>(){}.getType());
		}catch(Exception e) {
			throw new AlbumConnectException();
		}
	}

}
