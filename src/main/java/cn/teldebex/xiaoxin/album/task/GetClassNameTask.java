/*
 * Asks the album API for a class name by class code, passing all params through. It then parses
 * the JSON reply into a Result with ResultBuilder.
 */
package cn.teldebex.xiaoxin.album.task;

import android.content.Context;

import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.api.AlbumApi;
import cn.teldebex.xiaoxin.album.api.AlbumApiImpl;
import cn.teldebex.xiaoxin.album.api.builder.ResultBuilder;

/**
 * 获取班级名称.
 * 
 */
public class GetClassNameTask extends BaseTask<String, cn.teldebex.xiaoxin.entity.Result>
{
	public GetClassNameTask(Context context)
	{
		super(context);
	}

	@Override
	protected cn.teldebex.xiaoxin.entity.Result doInBackground(String... params)
	{
		AlbumApi service = new AlbumApiImpl();
		cn.teldebex.xiaoxin.entity.Result result = null;
		try
		{
			String resultJson = service.getClassNameByCode(mContext, params);

			result = new ResultBuilder().build(resultJson);
		}
		catch (AlbumConnectException e)
		{
			this.publishProgress(e);
		}
		return result;
	}
}
