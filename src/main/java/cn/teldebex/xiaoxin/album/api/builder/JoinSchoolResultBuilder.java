/*
 * Reads a JSON object into a JoinSchoolResult using a per-call Gson; parse errors surface as an
 * AlbumConnectException with no message or cause.
 */
package cn.teldebex.xiaoxin.album.api.builder;

import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.entity.JoinSchoolResult;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class JoinSchoolResultBuilder extends JsonBuilder<JoinSchoolResult> {

	@Override
	public JoinSchoolResult build(String jsonString)
			throws AlbumConnectException {
		Gson gson = new Gson();
		try {
			return gson.fromJson(jsonString,new TypeToken<JoinSchoolResult>(){}.getType());
		}catch(Exception e) {
			throw new AlbumConnectException();
		}
	}

}
