package cn.teldebex.xiaoxin.manager.dto;

import cn.teldebex.tweet.entity.Tag;

/**
 * A selectable entry (receiver group, subject, course or class) as the server lists it.
 */
public class TagDTO {
	private String id;
	private String name;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * The tag keeps the id and shows the name as its title.
	 */
	public Tag toTag() {
		Tag tag = new Tag();
		tag.setId(id);
		tag.setTitle(name);
		return tag;
	}
}
