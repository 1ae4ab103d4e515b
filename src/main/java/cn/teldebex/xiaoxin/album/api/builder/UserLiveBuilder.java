/*
 * Reads one JSON object into UserLive using a per-call Gson, converting any parse error to an
 * AlbumConnectException without message or cause.
 */
package cn.teldebex.xiaoxin.album.api.builder;

import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.entity.UserLive;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class UserLiveBuilder  extends JsonBuilder<UserLive>{

	@Override
	public UserLive build(String jsonString)
			throws AlbumConnectException {
		Gson gson = new Gson();
		try {
			return gson.fromJson(jsonString,new TypeToken<UserLive>(){}.getType());
		}catch(Exception e) {
			throw new AlbumConnectException();
		}
	}

}
