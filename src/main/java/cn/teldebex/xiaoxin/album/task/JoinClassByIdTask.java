/*
 * Joins a class by the id in params[0] and returns the raw reply text without parsing it.
 */
package cn.teldebex.xiaoxin.album.task;

import android.content.Context;

import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.api.AlbumApi;
import cn.teldebex.xiaoxin.album.api.AlbumApiImpl;

/**
 * 通过班级ID加入班级.
 * 
 */
public class JoinClassByIdTask extends BaseTask<String, String>
{
	public JoinClassByIdTask(Context context)
	{
		super(context);
	}

	@Override
	protected String doInBackground(String... params)
	{
		AlbumApi service = new AlbumApiImpl();
		String resultJson = null;
		try
		{
			resultJson = service.JoinClassById(mContext, params[0]);

		}
		catch (AlbumConnectException e)
		{
		}
		// On AlbumConnectException nothing is published, so the caller only sees null.
		return resultJson;
	}
}
