/*
 * Holds one add-friend search hit: the found user's numeric uid, name, role and class, plus a
 * three-state friendship flag, with plain getters and setters and no other logic.
 */
package cn.teldebex.xiaoxin.model;

/**
 * One row of the add-friend search result.
 */
public class Addfriend {

	private long uid;
	private String name;
	private String role;
	private String className;
	/**
	 * null: no relation, false: application pending, true: already friends.
	 */
	private Boolean friend_status;

	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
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

	public void setRole(String role) {
		this.role = role;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	/**
	 * The boxed flag is returned as is, so callers must check for null before unboxing it, or a
	 * no-relation row throws.
	 */
	public Boolean isFriend_status() {
		return friend_status;
	}

	public void setFriend_status(Boolean friend_status) {
		this.friend_status = friend_status;
	}
}
