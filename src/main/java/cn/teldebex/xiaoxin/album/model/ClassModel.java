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

	/**
	 * Classes are the same class when their ids are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		String other = ((ClassModel) obj).id;
		return id == null ? other == null : id.equals(other);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
}
