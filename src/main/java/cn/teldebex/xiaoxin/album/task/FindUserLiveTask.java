/*
 * Fetches user live data from the album API and turns the response text into a UserLive with
 * UserLiveBuilder. All params are passed unchanged to findUserLiveInfos.
 */
package cn.teldebex.xiaoxin.album.task;

import android.content.Context;

import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.api.AlbumApiImpl;
import cn.teldebex.xiaoxin.album.api.builder.UserLiveBuilder;
import cn.teldebex.xiaoxin.entity.UserLive;

/**
 * 查找UserLive
 * 
 */
public class FindUserLiveTask extends BaseTask<String, UserLive>
{
	public FindUserLiveTask(Context context)
	{
		super(context);
	}

	@Override
	protected UserLive doInBackground(String... params)
	{
		AlbumApiImpl service = new AlbumApiImpl();
		UserLive model = null;
		try
		{
			String result = service.findUserLiveInfos(mContext, params);
			UserLiveBuilder builder = new UserLiveBuilder();
			model = builder.build(result);
		}
		catch (AlbumConnectException e)
		{
			this.publishProgress(e);
		}
		return model;
	}
}
