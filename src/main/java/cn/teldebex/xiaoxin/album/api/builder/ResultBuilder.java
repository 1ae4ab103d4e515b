/*
 * Parses a JSON object into a Result via a TypeToken for the plain class, rethrowing any Gson
 * error as a bare AlbumConnectException.
 */
package cn.teldebex.xiaoxin.album.api.builder;

import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.entity.Result;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class ResultBuilder  extends JsonBuilder<Result>{
	

	@Override
	public Result build(String jsonString)
			throws AlbumConnectException {
		Gson gson = new Gson();
		try {
			return gson.fromJson(jsonString,new TypeToken<Result>(){}.getType());
		}catch(Exception e) {
			throw new AlbumConnectException();
		}
	}

}
