/*
 * Passes all params unchanged to the school search API and turns the response into SchoolBean
 * objects with SchoolBuilder. On AlbumConnectException the error is published as progress and the
 * task returns null rather than a list. The caller therefore needs to check for null before using
 * the result.
 */
package cn.teldebex.xiaoxin.album.task;

import android.content.Context;

import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.api.AlbumApi;
import cn.teldebex.xiaoxin.album.api.AlbumApiImpl;
import cn.teldebex.xiaoxin.album.api.builder.SchoolBuilder;
import cn.teldebex.xiaoxin.entity.SchoolBean;

import java.util.List;

/**
 * 搜索学校任务
 * 
 * @ClassName: SearchSchoolTask
 */
public class SearchSchoolTask extends BaseTask<String, List<SchoolBean>> {

	public SearchSchoolTask(Context mContext) {
		super(mContext);
	}

	@Override
	protected List<SchoolBean> doInBackground(String... params) {
		AlbumApi service = new AlbumApiImpl();
		try {
			String result = service.searchSchool(mContext, params);
			SchoolBuilder Builder = new SchoolBuilder();
			return Builder.build(result);
		} catch (AlbumConnectException e) {
			publishProgress(e);
			return null;
		}
	}

}
