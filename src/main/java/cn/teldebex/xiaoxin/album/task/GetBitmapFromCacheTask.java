/*
 * Reads a bitmap from the app-wide bitmap manager's cache, using the key in params[0]. It makes no
 * network or file request.
 */
package cn.teldebex.xiaoxin.album.task;

import android.content.Context;
import android.graphics.Bitmap;

import cn.teldebex.xiaoxin.AppContext;

/**
 * 从缓存里获取图片。
 * 
 */
public class GetBitmapFromCacheTask extends BaseTask<String, Bitmap>
{

	public GetBitmapFromCacheTask(Context context)
	{
		super(context);
	}

	@Override
	protected Bitmap doInBackground(String... params)
	{
		// Only the first param is read. An empty params array throws
		// ArrayIndexOutOfBoundsException.
		return AppContext.getInstance().getBitmapManager().getBmFromCache(params[0]);
	}

}
