/*
 * Holds one class group for notice sending: its id and title, a selection flag, a
 * selected-receiver count and its receivers, all set by callers; toTag turns the group into a
 * plain Tag.
 */
package cn.teldebex.xiaoxin.model;

import cn.teldebex.tweet.entity.Tag;

import java.util.ArrayList;

public class ClassNoticeGroup {
	private String id;// 班级群组id
	private String name;// 标题
	private boolean isChecked;
	private int checkedCount;
	private ArrayList<ClassNoticeReceiver> list;

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	public int getCheckedCount() {
		return checkedCount;
	}

	public void setCheckedCount(int checkedCount) {
		this.checkedCount = checkedCount;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ArrayList<ClassNoticeReceiver> getList() {
		return list;
	}

	public void setList(ArrayList<ClassNoticeReceiver> list) {
		this.list = list;
	}

	/**
	 * Only the id and name carry over, the name becoming the tag title; the selection state, count
	 * and receivers are dropped.
	 */
	public Tag toTag() {
		Tag tag = new Tag();
		tag.setId(this.getId());
		tag.setTitle(this.getName());
		return tag;
	}
}
