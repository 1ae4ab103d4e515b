/*
 * Parses a JSON object into JoinClassResult; the TypeToken here names a plain class, so it acts
 * like passing JoinClassResult.class. Errors lose their cause.
 */
package cn.teldebex.xiaoxin.album.api.builder;

import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.entity.JoinClassResult;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class JoinClassBuilder  extends JsonBuilder<JoinClassResult> {
	

	@Override
	public JoinClassResult build(String jsonString)
			throws AlbumConnectException {
		Gson gson = new Gson();
		try {
			return gson.fromJson(jsonString,new TypeToken<JoinClassResult>(){}.getType());
		}catch(Exception e) {
			throw new AlbumConnectException();
		}
	}

}
