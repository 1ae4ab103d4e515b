/*
 * Sends the params to the signature update API and returns the server's response string without
 * parsing it. A null result means a connection failure that has already been reported through
 * publishProgress.
 */
package cn.teldebex.xiaoxin.album.task;

import android.content.Context;

import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.api.AlbumApi;
import cn.teldebex.xiaoxin.album.api.AlbumApiImpl;

/**
 * 修改账号签名任务
 * 
 * @ClassName: UpdateSignTask
 */
public class UpdateSignTask extends BaseTask<String, String> {

	public UpdateSignTask(Context mContext) {
		super(mContext);
	}

	@Override
	protected String doInBackground(String... params) {
		AlbumApi service = new AlbumApiImpl();
		try {
			return service.updateSign(mContext, params);
		} catch (AlbumConnectException e) {
			publishProgress(e);
			return null;
		}
	}

}
