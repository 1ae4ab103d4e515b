/*
 * Fetches the grade list through getJoinGradeString using the first two params. It then converts
 * the reply into a JoinGradeModel list with JoinGradeJsonBuilder, held through the generic
 * JsonBuilder type.
 */
package cn.teldebex.xiaoxin.album.task;

import android.content.Context;

import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.api.AlbumApi;
import cn.teldebex.xiaoxin.album.api.AlbumApiImpl;
import cn.teldebex.xiaoxin.album.api.builder.JoinGradeJsonBuilder;
import cn.teldebex.xiaoxin.album.api.builder.JsonBuilder;
import cn.teldebex.xiaoxin.album.model.JoinGradeModel;

import java.util.List;

/**
 * 群岛获取年级getJoinGradeString.
 * 
 */
public class JoinGetGradeTask extends BaseTask<String, List<JoinGradeModel>>
{
	public JoinGetGradeTask(Context context)
	{
		super(context);
	}

	@Override
	protected List<JoinGradeModel> doInBackground(String... params)
	{
		AlbumApi service = new AlbumApiImpl();
		JsonBuilder<List<JoinGradeModel>> builder = new JoinGradeJsonBuilder();
		List<JoinGradeModel> model = null;
		try
		{
			// Only params[0] and params[1] are used. Fewer than two throws
			// ArrayIndexOutOfBoundsException.
			String result = service.getJoinGradeString(mContext, params[0], params[1]);
			model = builder.build(result);
		}
		catch (AlbumConnectException e)
		{
			this.publishProgress(e);
		}
		return model;
	}
}
