package cn.teldebex.xiaoxin.album.model;

/**
 * Reply to deleting a group's notice, file, album or pictures.
 */
public class GroupDeleteNoticeModel {

	private boolean success;
	private String msg;

	public boolean isSuccess() {
		return success;
	}

	public String getMsg() {
		return msg;
	}
}
