/*
 * Fetches a user list, passing every string param through, and builds LikeUser entries from the
 * JSON. On a connection error the exception goes to onFailed through the progress channel, and
 * null is returned.
 */
package cn.teldebex.xiaoxin.album.task;

import android.content.Context;

import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.album.api.AlbumApi;
import cn.teldebex.xiaoxin.album.api.AlbumApiImpl;
import cn.teldebex.xiaoxin.album.api.builder.UserBuilder;
import cn.teldebex.xiaoxin.entity.LikeUser;

import java.util.List;

public class FindUserListTask extends BaseTask<String, List<LikeUser>> {

	public FindUserListTask(Context context) {
		super(context);
	}

	@Override
	protected List<LikeUser> doInBackground(String... params) {
		AlbumApi service = new AlbumApiImpl();
		List<LikeUser> users = null;
		try {
			String json = service.findUserList(mContext, params);
			users = new UserBuilder().build(json);
		} catch (AlbumConnectException e) {
			publishProgress(e);
		}
		return users;
	}

}
