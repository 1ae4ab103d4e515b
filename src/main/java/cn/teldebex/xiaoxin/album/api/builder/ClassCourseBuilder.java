/*
 * Converts a JSON array string into ClassCourse objects, creating a new Gson on each build call
 * and mapping any error to AlbumConnectException.
 */
package cn.teldebex.xiaoxin.album.api.builder;

import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.entity.ClassCourse;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class ClassCourseBuilder extends JsonBuilder<List<ClassCourse>> {

	@Override
	public List<ClassCourse> build(String jsonString)
			throws AlbumConnectException {
		Gson gson = new Gson();
		try {
			// The TypeToken supplies List<ClassCourse>, so items are typed.
			return gson.fromJson(jsonString,new TypeToken<List<ClassCourse>>(){}.getType());
		}catch(Exception e) {
			throw new AlbumConnectException();
		}
	}
	

}
