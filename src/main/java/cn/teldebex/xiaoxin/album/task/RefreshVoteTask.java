/*
 * Fetches the latest vote result for the id in params[0] through the album API and parses the
 * response with VoteBuilder. A connection failure is passed to publishProgress and the task
 * returns null.
 */
package cn.teldebex.xiaoxin.album.task;

import android.content.Context;

import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.api.AlbumApi;
import cn.teldebex.xiaoxin.album.api.AlbumApiImpl;
import cn.teldebex.xiaoxin.album.api.builder.VoteBuilder;
import cn.teldebex.xiaoxin.entity.VoteBean;

/**
 * 刷新投票结果任务
 * 
 * @ClassName: RefreshVoteTask
 */
public class RefreshVoteTask extends BaseTask<String, VoteBean> {

	public RefreshVoteTask(Context mContext) {
		super(mContext);
	}

	@Override
	protected VoteBean doInBackground(String... params) {
		AlbumApi service = new AlbumApiImpl();
		// Only AlbumConnectException is caught here; any other exception is not handled in this
		// method.
		try {
			String result = service.refreshVoteResult(mContext, params[0]);
			VoteBuilder Builder = new VoteBuilder();
			return Builder.build(result);
		} catch (AlbumConnectException e) {
			publishProgress(e);
			return null;
		}
	}

}
