/*
 * Sends four string params, in order, to AlbumApi.findCreatAlbum and builds a CreateAlbumModel
 * from its JSON reply. Fewer than four params throws ArrayIndexOutOfBoundsException. A connection
 * error is published to onFailed and the result stays null.
 */
package cn.teldebex.xiaoxin.album.task;

import android.content.Context;

import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.api.AlbumApi;
import cn.teldebex.xiaoxin.album.api.AlbumApiImpl;
import cn.teldebex.xiaoxin.album.api.builder.CreateAlbumJsonBuilder;
import cn.teldebex.xiaoxin.album.model.CreateAlbumModel;

public class FindCreateAlbumTask extends BaseTask<String, CreateAlbumModel> {

	public FindCreateAlbumTask(Context context) {
		super(context);
	}

	@Override
	protected CreateAlbumModel doInBackground(String... params) {
		AlbumApi service = new AlbumApiImpl();
		CreateAlbumJsonBuilder builder = new CreateAlbumJsonBuilder();
		String json;
		CreateAlbumModel result = null;
		try {
			json = service.findCreatAlbum(mContext, params[0], params[1],
					params[2], params[3]);
			result = builder.build(json);
		} catch (AlbumConnectException e) {
			publishProgress(e);
		}
		return result;
	}

}
