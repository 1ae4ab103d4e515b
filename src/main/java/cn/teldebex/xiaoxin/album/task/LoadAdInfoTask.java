/*
 * Loads home page advertisements through loadAdInfo using the first two params. It logs the raw
 * reply under the tag "test" and parses it into an Advertisement list with AdvertisementBuilder.
 */
package cn.teldebex.xiaoxin.album.task;

import android.content.Context;
import android.util.Log;

import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.api.AlbumApi;
import cn.teldebex.xiaoxin.album.api.AlbumApiImpl;
import cn.teldebex.xiaoxin.album.api.builder.AdvertisementBuilder;
import cn.teldebex.xiaoxin.entity.Advertisement;

import java.util.List;

/**
 * 获取首页广告信息
 * 
 */
public class LoadAdInfoTask extends BaseTask<String, List<Advertisement>>
{

	public LoadAdInfoTask(Context context)
	{
		super(context);
	}

	@Override
	protected List<Advertisement> doInBackground(String... params)
	{
		AlbumApi service = new AlbumApiImpl();
		List<Advertisement> model = null;
		try
		{
			// Only params[0] and params[1] are read. Fewer than two throws
			// ArrayIndexOutOfBoundsException.
			String result = service.loadAdInfo(mContext, params[0], params[1]);
			Log.d("test", result);
			AdvertisementBuilder builder = new AdvertisementBuilder();
			model = builder.build(result);
		}
		catch (AlbumConnectException e)
		{
			this.publishProgress(e);
		}
		return model;
	}

}
