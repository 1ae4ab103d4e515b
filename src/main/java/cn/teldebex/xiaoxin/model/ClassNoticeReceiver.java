package cn.teldebex.xiaoxin.model;

import cn.teldebex.tweet.entity.Tag;

/**
 * A member of a class group offered as a notice receiver.
 */
public class ClassNoticeReceiver {
	private String id;
	private String name;
	private boolean isChecked;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	/**
	 * The receiver as a tag: its id and its name as the title.
	 */
	public Tag toTag() {
		Tag tag = new Tag();
		tag.setId(this.getId());
		tag.setTitle(this.getName());
		return tag;
	}
}
