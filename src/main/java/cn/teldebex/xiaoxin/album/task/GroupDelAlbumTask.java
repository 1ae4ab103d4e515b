/*
 * Deletes a group album through groupDeleteAlbum and parses the JSON reply into a
 * GroupDeleteNoticeModel with Gson.
 */
package cn.teldebex.xiaoxin.album.task;

import android.content.Context;

import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.api.AlbumApi;
import cn.teldebex.xiaoxin.album.api.AlbumApiImpl;
import cn.teldebex.xiaoxin.album.model.GroupDeleteNoticeModel;

import com.google.gson.Gson;

/**
 * 群岛删除相册
 * 
 */
public class GroupDelAlbumTask extends BaseTask<Long, GroupDeleteNoticeModel>
{
	public GroupDelAlbumTask(Context context)
	{
		super(context);
	}

	@Override
	protected GroupDeleteNoticeModel doInBackground(Long... params)
	{
		AlbumApi service = new AlbumApiImpl();
		Gson gson = new Gson();
		GroupDeleteNoticeModel model = null;
		try
		{
			// Three Long params are passed in order. A shorter array throws
			// ArrayIndexOutOfBoundsException.
			String result = service.groupDeleteAlbum(mContext, params[0], params[1], params[2]);
			model = gson.fromJson(result, GroupDeleteNoticeModel.class);
		}
		catch (AlbumConnectException e)
		{
			this.publishProgress(e);
		}
		return model;
	}

}
