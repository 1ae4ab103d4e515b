/*
 * Uploads group pictures through groupUpPicture and parses the JSON reply into a
 * GroupNoticePubModel with Gson.
 */
package cn.teldebex.xiaoxin.album.task;

import android.content.Context;

import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.api.AlbumApi;
import cn.teldebex.xiaoxin.album.api.AlbumApiImpl;
import cn.teldebex.xiaoxin.album.model.GroupNoticePubModel;

import com.google.gson.Gson;

import java.util.List;

/**
 * 群岛群发布相册 GroupPictures
 * 
 */
public class GroupAlbumTask extends BaseTask<Object, GroupNoticePubModel>
{

	public GroupAlbumTask(Context mContext)
	{
		super(mContext);
	}

	@Override
	protected GroupNoticePubModel doInBackground(Object... params)
	{
		AlbumApi service = new AlbumApiImpl();
		Gson gson = new Gson();
		GroupNoticePubModel model = null;
		try
		{
			// params is untyped: entries 0 to 4 must be Strings and entry 5 a List, passed by
			// position. A wrong type raises ClassCastException, which is not caught here.
			String result = service.groupUpPicture(mContext, (String) params[0], (String) params[1], (String) params[2], (String) params[3], (String) params[4], (List) params[5]);
			model = gson.fromJson(result, GroupNoticePubModel.class);
		}
		catch (AlbumConnectException e)
		{
			this.publishProgress(e);
		}
		return model;
	}
}
