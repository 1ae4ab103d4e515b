package cn.teldebex.xiaoxin.model;

/**
 * A user found by a user search.
 */
public class Searchedfriend {

	private long id;
	// 用户名
	private String text;
	private String roles;
	// 所在班级或部门
	private String deptName;
	/**
	 * Friendship with the searcher: null none, "0" application pending, anything else friends.
	 */
	private String friend;

	public long getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public String getRoles() {
		return roles;
	}

	public String getDeptName() {
		return deptName;
	}

	public String getFriend() {
		return friend;
	}
}
