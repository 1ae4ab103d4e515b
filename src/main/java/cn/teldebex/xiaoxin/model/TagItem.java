/*
 * Extends Tag with a selection flag and a public obj slot for caller data; tags made from a title
 * get a fresh random id, tags copied from a Tag keep its id, and equality and hashing use only the
 * id.
 */
package cn.teldebex.xiaoxin.model;

import cn.teldebex.tweet.entity.Tag;

import com.cysano.foxutils.data.StringUtils;

public class TagItem extends Tag {
	private boolean isSelected;
	public Object obj;
	
	/**
	 * Two title-only tags with the same title still differ, since each gets its own UUID.
	 */
	public TagItem(String title) {
		this.setId(StringUtils.getUUID());
		this.setTitle(title);
		this.setSelected(false);
	}
	
	public TagItem(String title, Object obj) {
		this.setId(StringUtils.getUUID());
		this.setTitle(title);
		this.setSelected(false);
		this.obj = obj;
	}
	
	/**
	 * obj stays null for copied tags.
	 */
	public TagItem(Tag tag) {
		this.setId(tag.getId());
		this.setTitle(tag.getTitle());
		this.setSelected(false);
	}
	
	public TagItem(Tag tag, boolean isSelected) {
		this.setId(tag.getId());
		this.setTitle(tag.getTitle());
		this.setSelected(isSelected);
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null)
			return false;
		if (getClass() != o.getClass())
			return false;
		TagItem item = (TagItem) o;
		if (!this.getId().equals(item.getId())) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((getId() == null) ? 0 : getId().hashCode());
		return result;
	}
}
