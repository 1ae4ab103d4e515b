/*
 * Deletes a group file through groupDelFile and parses the JSON reply into a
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
 * 群岛删除文件
 * 
 */
public class GroupDelFileTask extends BaseTask<String, GroupDeleteNoticeModel>
{
	public GroupDelFileTask(Context context)
	{
		super(context);
	}

	@Override
	protected GroupDeleteNoticeModel doInBackground(String... params)
	{
		AlbumApi service = new AlbumApiImpl();
		Gson gson = new Gson();
		GroupDeleteNoticeModel model = null;
		try
		{
			// Three String params are passed in order. A shorter array throws
			// ArrayIndexOutOfBoundsException.
			String result = service.groupDelFile(mContext, params[0], params[1], params[2]);
			model = gson.fromJson(result, GroupDeleteNoticeModel.class);
		}
		catch (AlbumConnectException e)
		{
			this.publishProgress(e);
		}
		return model;
	}
}
