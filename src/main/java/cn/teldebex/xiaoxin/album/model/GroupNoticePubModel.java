package cn.teldebex.xiaoxin.album.model;

/**
 * Reply to publishing a group notice, creating a group album or uploading to it.
 */
public class GroupNoticePubModel {

	private boolean success;
	private String msg;
	// 新建对象的id
	private long id;

	public boolean isSuccess() {
		return success;
	}

	public String getMsg() {
		return msg;
	}

	public long getId() {
		return id;
	}
}
