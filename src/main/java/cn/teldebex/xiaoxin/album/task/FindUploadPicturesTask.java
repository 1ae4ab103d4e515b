/*
 * Uploads pictures. params[0] and params[1] are converted to strings and params[2] is cast to a
 * raw List before calling findUploadPictures. The JSON reply becomes an UploadPicturesModle. A
 * third param that is not a List throws ClassCastException, and a null first or second param
 * throws NullPointerException. Connection errors go to onFailed.
 */
package cn.teldebex.xiaoxin.album.task;

import android.content.Context;

import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.api.AlbumApi;
import cn.teldebex.xiaoxin.album.api.AlbumApiImpl;
import cn.teldebex.xiaoxin.album.api.builder.UploadPicturesBuilder;
import cn.teldebex.xiaoxin.album.model.UploadPicturesModle;

import java.util.List;

public class FindUploadPicturesTask extends
		BaseTask<Object, UploadPicturesModle> {

	public FindUploadPicturesTask(Context context) {
		super(context);
	}

	@Override
	protected UploadPicturesModle doInBackground(Object... params) {
		AlbumApi service = new AlbumApiImpl();
		UploadPicturesBuilder builder = new UploadPicturesBuilder();
		String json;
		UploadPicturesModle uploadResult = null;
		try {
			json = service.findUploadPictures(mContext, params[0].toString(),
					params[1].toString(), (List) (params[2]));
			uploadResult = builder.build(json);
		} catch (AlbumConnectException e) {
			publishProgress(e);
		}
		return uploadResult;
	}

}
