/*
 * Fetches an album list that needs nothing beyond the Context, so any params passed to execute are
 * ignored. It parses the reply with the same AlbumJsonBuilder as FindAlbumTask. Connection errors
 * are published to onFailed, and the result stays null.
 */
package cn.teldebex.xiaoxin.album.task;

import android.content.Context;

import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.api.AlbumApi;
import cn.teldebex.xiaoxin.album.api.AlbumApiImpl;
import cn.teldebex.xiaoxin.album.api.builder.AlbumJsonBuilder;
import cn.teldebex.xiaoxin.album.api.builder.JsonBuilder;
import cn.teldebex.xiaoxin.album.model.AlbumModel;

import com.google.gson.Gson;

import java.util.List;

public class FindPowerAlbumTask extends BaseTask<String, List<AlbumModel>> {
	Gson gson = new Gson();

	public FindPowerAlbumTask(Context context) {
		super(context);
	}

	@Override
	protected List<AlbumModel> doInBackground(String... params) {
		AlbumApi service = new AlbumApiImpl();
		JsonBuilder<List<AlbumModel>> builder = new AlbumJsonBuilder();
		String json;
		List<AlbumModel> album = null;
		try {
			json = service.findPowerAlbumList(mContext);
			album = builder.build(json);
		} catch (AlbumConnectException e) {
			publishProgress(e);
		}
		return album;
	}

}
