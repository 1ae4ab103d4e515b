/*
 * Fetches honour wall content through findHonour, passing all params through. It then builds a
 * HonourWallModle from the reply with HonourWallBuilder.
 */
package cn.teldebex.xiaoxin.album.task;

import android.content.Context;

import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.api.AlbumApi;
import cn.teldebex.xiaoxin.album.api.AlbumApiImpl;
import cn.teldebex.xiaoxin.album.api.builder.HonourWallBuilder;
import cn.teldebex.xiaoxin.album.model.HonourWallModle;

/**
 * 获得荣誉墙与老师评语内容.
 * 
 */
public class HonourWallTask extends BaseTask<String, HonourWallModle>
{
	public HonourWallTask(Context context)
	{
		super(context);
	}

	@Override
	protected HonourWallModle doInBackground(String... params)
	{
		AlbumApi service = new AlbumApiImpl();
		HonourWallModle modle = null;
		try
		{
			String result = service.findHonour(mContext, params);
			HonourWallBuilder builder = new HonourWallBuilder();
			modle = builder.build(result);
		}
		catch (AlbumConnectException e)
		{
			this.publishProgress(e);
		}
		return modle;
	}
}
