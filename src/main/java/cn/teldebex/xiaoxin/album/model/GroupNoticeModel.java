package cn.teldebex.xiaoxin.album.model;

import java.util.List;

/**
 * A page of a group's notices.
 */
public class GroupNoticeModel {

	private List<GroupNoticeListModel> list;

	public List<GroupNoticeListModel> getList() {
		return list;
	}
}
