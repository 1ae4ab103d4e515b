/*
 * Passes the first two string params to findDeletePictures and parses the reply into a
 * DeletePicturesModle. It makes the same calls as FindDeletePicturesTask. Errors reach onFailed
 * through the progress channel, and the result is then null.
 */
package cn.teldebex.xiaoxin.album.task;

import android.content.Context;

import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.api.AlbumApi;
import cn.teldebex.xiaoxin.album.api.AlbumApiImpl;
import cn.teldebex.xiaoxin.album.api.builder.DeletePicturesJsonBuilder;
import cn.teldebex.xiaoxin.album.model.DeletePicturesModle;

public class FindDeleteAlbumTask extends BaseTask<String, DeletePicturesModle> {

	public FindDeleteAlbumTask(Context context) {
		super(context);
	}

	@Override
	protected DeletePicturesModle doInBackground(String... params) {
		AlbumApi service = new AlbumApiImpl();
		DeletePicturesJsonBuilder builder = new DeletePicturesJsonBuilder();
		String json;
		DeletePicturesModle result = null;
		try {
			json = service.findDeletePictures(mContext, params[0], params[1]);
			result = builder.build(json);
		} catch (AlbumConnectException e) {
			publishProgress(e);
		}
		return result;
	}

}
