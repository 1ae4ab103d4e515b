/*
 * Fetches the class list through getJoinClassString using the first two params. It then converts
 * the reply into a JoinClassModel list with JoinClassJsonBuilder, held through the generic
 * JsonBuilder type.
 */
package cn.teldebex.xiaoxin.album.task;

import android.content.Context;

import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.api.AlbumApi;
import cn.teldebex.xiaoxin.album.api.AlbumApiImpl;
import cn.teldebex.xiaoxin.album.api.builder.JoinClassJsonBuilder;
import cn.teldebex.xiaoxin.album.api.builder.JsonBuilder;
import cn.teldebex.xiaoxin.album.model.JoinClassModel;

import java.util.List;

/**
 * 获取班级 getJoinClassString
 * 
 */
public class JoinGetClassTask extends BaseTask<String, List<JoinClassModel>>
{
	public JoinGetClassTask(Context context)
	{
		super(context);
	}

	@Override
	protected List<JoinClassModel> doInBackground(String... params)
	{
		AlbumApi service = new AlbumApiImpl();
		JsonBuilder<List<JoinClassModel>> builder = new JoinClassJsonBuilder();
		List<JoinClassModel> model = null;
		try
		{
			// Only params[0] and params[1] are used. Fewer than two throws
			// ArrayIndexOutOfBoundsException.
			String result = service.getJoinClassString(mContext, params[0], params[1]);
			model = builder.build(result);
		}
		catch (AlbumConnectException e)
		{
			this.publishProgress(e);
		}
		return model;
	}

}
