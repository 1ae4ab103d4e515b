/*
 * A user who liked something, serializable, with a uid, a name and a role. Only the name can
 * change after construction. equals and hashCode use uid and name alone, so two entries that
 * differ only in role count as one user.
 */
package cn.teldebex.xiaoxin.entity;

import java.io.Serializable;

/**
 * 点赞的用户. Two like users are equal when both uid and name are; the role takes no part.
 */
public class LikeUser implements Serializable {

	private static final long serialVersionUID = -4373497719286659713L;

	private String uid;
	private String name;
	private String role;

	public LikeUser() {
	}

	public LikeUser(String uid, String name, String role) {
		this.uid = uid;
		this.name = name;
		this.role = role;
	}

	public String getUid() {
		return uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRole() {
		return role;
	}

	/**
	 * Uses the same two fields as equals, so equal users hash alike; calling setName on a user
	 * already in a hash set or map changes its hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null field adds 0, so a user with a null uid and a null name hashes to 31 * 31 = 961.
		result = prime * result + ((uid == null) ? 0 : uid.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LikeUser other = (LikeUser) obj;
		// A null uid matches only another null uid; name follows the same rule below.
		if (uid == null ? other.uid != null : !uid.equals(other.uid))
			return false;
		if (name == null ? other.name != null : !name.equals(other.name))
			return false;
		return true;
	}
}
