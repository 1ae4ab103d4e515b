/*
 * Joins a class by the code in params[0] through JoinClassByCode. It then parses the JSON reply
 * into a JoinClassResult with JoinClassBuilder.
 */
package cn.teldebex.xiaoxin.album.task;

import android.content.Context;

import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.api.AlbumApi;
import cn.teldebex.xiaoxin.album.api.AlbumApiImpl;
import cn.teldebex.xiaoxin.album.api.builder.JoinClassBuilder;
import cn.teldebex.xiaoxin.entity.JoinClassResult;

/**
 * 通过班级码加入班级.
 * 
 */
public class JoinClassByCodeTask extends BaseTask<String, JoinClassResult>
{
	public JoinClassByCodeTask(Context context)
	{
		super(context);
	}

	@Override
	protected JoinClassResult doInBackground(String... params)
	{
		AlbumApi service = new AlbumApiImpl();
		JoinClassResult result = null;
		try
		{
			// Params after the first are ignored.
			String resultJson = service.JoinClassByCode(mContext, params[0]);

			result = new JoinClassBuilder().build(resultJson);
		}
		catch (AlbumConnectException e)
		{
			this.publishProgress(e);
		}
		return result;
	}
}
