/*
 * Fetches the classes for the user id in params[0] and builds ClassModel objects from the JSON.
 * Only the first param is used. On a connection error the exception goes to onFailed and null is
 * returned.
 */
package cn.teldebex.xiaoxin.album.task;

import android.content.Context;

import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.api.AlbumApi;
import cn.teldebex.xiaoxin.album.api.AlbumApiImpl;
import cn.teldebex.xiaoxin.album.api.builder.ClassJsonBuilder;
import cn.teldebex.xiaoxin.album.model.ClassModel;

import java.util.List;

public class FindClassesTask extends BaseTask<String, List<ClassModel>> {

	public FindClassesTask(Context context) {
		super(context);
	}

	@Override
	protected List<ClassModel> doInBackground(String... params) {
		AlbumApi service = new AlbumApiImpl();
		ClassJsonBuilder builder = new ClassJsonBuilder();
		String json;
		List<ClassModel> classes = null;
		try {
			json = service.findClassesByUid(mContext, params[0]);
			classes = builder.build(json);
		} catch (AlbumConnectException e) {
			publishProgress(e);
		}
		return classes;
	}

}
