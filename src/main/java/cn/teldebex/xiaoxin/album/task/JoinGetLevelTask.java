/*
 * Fetches the level list through getJoinLevelString using params[0]. It then converts the reply
 * into a JoinLevelModel list with JoinLevelJsonBuilder, held through the generic JsonBuilder type.
 */
package cn.teldebex.xiaoxin.album.task;

import android.content.Context;

import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.api.AlbumApi;
import cn.teldebex.xiaoxin.album.api.AlbumApiImpl;
import cn.teldebex.xiaoxin.album.api.builder.JoinLevelJsonBuilder;
import cn.teldebex.xiaoxin.album.api.builder.JsonBuilder;
import cn.teldebex.xiaoxin.album.model.JoinLevelModel;

import java.util.List;

/**
 * 群岛获取层次getJoinLevelString
 * 
 */
public class JoinGetLevelTask extends BaseTask<String, List<JoinLevelModel>>
{
	public JoinGetLevelTask(Context context)
	{
		super(context);
	}

	@Override
	protected List<JoinLevelModel> doInBackground(String... params)
	{
		AlbumApi service = new AlbumApiImpl();
		JsonBuilder<List<JoinLevelModel>> builder = new JoinLevelJsonBuilder();
		List<JoinLevelModel> model = null;
		try
		{
			// Only params[0] is used. An empty array throws ArrayIndexOutOfBoundsException.
			String result = service.getJoinLevelString(mContext, params[0]);
			model = builder.build(result);
		}
		catch (AlbumConnectException e)
		{
			this.publishProgress(e);
		}
		return model;
	}

}
