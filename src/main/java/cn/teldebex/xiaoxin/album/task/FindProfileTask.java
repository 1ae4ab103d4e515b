/*
 * Fetches a profile, forwarding every string param, then logs the raw JSON at error level with an
 * empty tag and builds a ProfileModle from it. A connection error skips both logging and parsing,
 * is published to onFailed, and leaves the result null.
 */
package cn.teldebex.xiaoxin.album.task;

import android.content.Context;
import android.util.Log;

import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.api.AlbumApi;
import cn.teldebex.xiaoxin.album.api.AlbumApiImpl;
import cn.teldebex.xiaoxin.album.api.builder.ProfileBuilder;
import cn.teldebex.xiaoxin.album.model.ProfileModle;

public class FindProfileTask extends BaseTask<String, ProfileModle> {

	public FindProfileTask(Context context) {
		super(context);
	}

	@Override
	protected ProfileModle doInBackground(String... params) {
		AlbumApi service = new AlbumApiImpl();
		String json;
		ProfileModle profileModle = null;
		try {
			json = service.findProfile(mContext, params);
			Log.e("", json);
			profileModle = new ProfileBuilder().build(json);
		} catch (AlbumConnectException e) {
			publishProgress(e);
		}
		return profileModle;
	}

}
