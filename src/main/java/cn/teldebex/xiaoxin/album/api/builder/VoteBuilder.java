/*
 * Maps one JSON object onto VoteBean; a Gson failure is rethrown as an AlbumConnectException with
 * no cause.
 */
package cn.teldebex.xiaoxin.album.api.builder;

import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.entity.VoteBean;

import com.google.gson.Gson;

public class VoteBuilder  extends JsonBuilder<VoteBean> {

	@Override
	public VoteBean build(String jsonString) throws AlbumConnectException {
		Gson gson = new Gson();
		try {
			return gson.fromJson(jsonString,VoteBean.class);
		} catch (Exception e) {
			throw new AlbumConnectException();
		}
	}

}
