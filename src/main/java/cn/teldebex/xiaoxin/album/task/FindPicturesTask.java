/*
 * Fetches pictures using the first three string params and parses the JSON into a list of
 * PicturesModle. Extra params are ignored, and fewer than three throws an index exception. A
 * connection error is published to onFailed and null is returned.
 */
package cn.teldebex.xiaoxin.album.task;

import android.content.Context;

import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.api.AlbumApi;
import cn.teldebex.xiaoxin.album.api.AlbumApiImpl;
import cn.teldebex.xiaoxin.album.api.builder.PicturesJsonBuilder;
import cn.teldebex.xiaoxin.album.model.PicturesModle;

import java.util.List;

public class FindPicturesTask extends BaseTask<String, List<PicturesModle>> {

	public FindPicturesTask(Context context) {
		super(context);
	}

	@Override
	protected List<PicturesModle> doInBackground(String... params) {
		AlbumApi service = new AlbumApiImpl();
		PicturesJsonBuilder builder = new PicturesJsonBuilder();
		String json;
		List<PicturesModle> pictures = null;
		try {
			json = service.findPictures(mContext, params[0], params[1],
					params[2]);
			pictures = builder.build(json);
		} catch (AlbumConnectException e) {
			publishProgress(e);
		}
		return pictures;
	}

}
