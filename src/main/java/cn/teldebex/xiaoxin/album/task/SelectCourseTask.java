/*
 * Requests the course list with the given params through the album API and builds ClassCourse
 * objects with ClassCourseBuilder. A connection failure is sent to publishProgress and the result
 * is null, which the caller must check before using the list.
 */
package cn.teldebex.xiaoxin.album.task;

import android.content.Context;

import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.api.AlbumApi;
import cn.teldebex.xiaoxin.album.api.AlbumApiImpl;
import cn.teldebex.xiaoxin.album.api.builder.ClassCourseBuilder;
import cn.teldebex.xiaoxin.entity.ClassCourse;

import java.util.List;

/**
 * 获取课程列表任务
 * 
 */

public class SelectCourseTask extends BaseTask<String, List<ClassCourse>> {

	public SelectCourseTask(Context mContext) {
		super(mContext);
	}

	@Override
	protected List<ClassCourse> doInBackground(String... params) {
		AlbumApi service = new AlbumApiImpl();
		try {
			String result = service.findCourseList(mContext, params);
			ClassCourseBuilder Builder = new ClassCourseBuilder();
			return Builder.build(result);
		} catch (AlbumConnectException e) {
			publishProgress(e);
			return null;
		}
	}

}
