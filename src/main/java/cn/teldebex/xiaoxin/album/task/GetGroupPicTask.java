/*
 * Requests group pictures from the album API and maps the JSON reply onto a GroupAlbumModel with
 * Gson.
 */
package cn.teldebex.xiaoxin.album.task;

import android.content.Context;

import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.api.AlbumApi;
import cn.teldebex.xiaoxin.album.api.AlbumApiImpl;
import cn.teldebex.xiaoxin.album.model.GroupAlbumModel;

import com.google.gson.Gson;

/**
 * 获取群岛图片
 * 
 */
public class GetGroupPicTask extends BaseTask<Long, GroupAlbumModel>
{
	public GetGroupPicTask(Context context)
	{
		super(context);
	}

	@Override
	protected GroupAlbumModel doInBackground(Long... params)
	{
		AlbumApi service = new AlbumApiImpl();
		Gson gson = new Gson();
		GroupAlbumModel model = null;
		try
		{
			// Five Long params are read in order and passed by position. Fewer than five throws
			// ArrayIndexOutOfBoundsException, which is not caught.
			String result = service.getGroupPic(mContext, params[0], params[1], params[2], params[3], params[4]);
			model = gson.fromJson(result, GroupAlbumModel.class);
		}
		catch (AlbumConnectException e)
		{
			this.publishProgress(e);
		}
		return model;
	}

}
