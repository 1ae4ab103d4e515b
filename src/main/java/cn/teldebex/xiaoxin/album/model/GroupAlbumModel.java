package cn.teldebex.xiaoxin.album.model;

import java.util.List;

/**
 * A page of a group's albums, or of an album's pictures.
 */
public class GroupAlbumModel {

	private boolean success;
	private String msg;
	private List<GroupAlbumListModel> list;

	public boolean isSuccess() {
		return success;
	}

	public String getMsg() {
		return msg;
	}

	public List<GroupAlbumListModel> getList() {
		return list;
	}
}
