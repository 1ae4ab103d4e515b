/*
 * Turns a JSON array into a list of SchoolBean with a Gson built on each call; errors become
 * AlbumConnectException without a cause.
 */
package cn.teldebex.xiaoxin.album.api.builder;

import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.entity.SchoolBean;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class SchoolBuilder extends JsonBuilder<List<SchoolBean>> {

	@Override
	public List<SchoolBean> build(String jsonString)
			throws AlbumConnectException {
		Gson gson = new Gson();
		try {
			return gson.fromJson(jsonString,new TypeToken<List<SchoolBean>>(){}.getType());
		}catch(Exception e) {
			throw new AlbumConnectException();
		}
	}
}
