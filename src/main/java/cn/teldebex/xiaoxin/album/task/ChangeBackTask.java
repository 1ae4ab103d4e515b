/*
 * Uploads a background picture on a background thread. With two params it passes a File and a
 * String; with one it passes only the File. Any other count returns null, which BaseTask reports
 * through onFailed. Connection errors are published to onFailed.
 */
package cn.teldebex.xiaoxin.album.task;

import android.content.Context;

import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.api.AlbumApi;
import cn.teldebex.xiaoxin.album.api.AlbumApiImpl;

import java.io.File;

public class ChangeBackTask extends BaseTask<Object, String> {

	public ChangeBackTask(Context context) {
		super(context);
	}

	@Override
	protected String doInBackground(Object... params) {
		AlbumApi service = new AlbumApiImpl();
		try {
			if (params.length == 2) {
				return service.UpdateBackPicture(mContext,
						(File) params[0], (String) params[1]);
			} else {
				if (params.length == 1) {
					return service.UpdateBackPicture(mContext,
							(File) params[0]);
				}

			}

		} catch (AlbumConnectException e) {
			publishProgress(e);
		}
		return null;
	}

}
