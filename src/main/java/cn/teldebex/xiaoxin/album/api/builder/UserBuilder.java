/*
 * Parses a JSON array into a list of LikeUser objects; the TypeToken keeps the element type, and
 * errors become a bare AlbumConnectException.
 */
package cn.teldebex.xiaoxin.album.api.builder;

import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.entity.LikeUser;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class UserBuilder extends JsonBuilder<List<LikeUser>> {

	@Override
	public List<LikeUser> build(String jsonString)
			throws AlbumConnectException {
		Gson gson = new Gson();
		try {
			return gson.fromJson(jsonString,new TypeToken<List<LikeUser>>(){}.getType());
		}catch(Exception e) {
			throw new AlbumConnectException();
		}
	}

}
