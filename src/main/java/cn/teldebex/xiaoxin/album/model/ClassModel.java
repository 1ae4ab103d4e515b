package cn.teldebex.xiaoxin.album.model;

/**
 * A class one may create an album for.
 */
public class ClassModel {

	private String id;
	// 年级, such as "三年级"
	private String level;
	private String name;

	public String getId() {
		return id;
	}

	public String getLevel() {
		return level;
	}

	public String getName() {
		return name;
	}
}
