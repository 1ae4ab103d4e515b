/*
 * Holds a pending friend application as read-only data: the application's id, the applicant's uid,
 * name and role, and a postscript; it is Serializable so it can be passed around whole.
 */
package cn.teldebex.xiaoxin.model;

import java.io.Serializable;

/**
 * A friend application waiting for an answer.
 */
public class NewFriend implements Serializable {

	private static final long serialVersionUID = 2398520384757591826L;

	// 申请的id
	private String friend_id;
	// 申请者的用户id
	private String uid;
	private String name;
	private String role;
	// 附言
	private String post_script;

	public String getFriend_id() {
		return friend_id;
	}

	public String getUid() {
		return uid;
	}

	public String getName() {
		return name;
	}

	public String getRole() {
		return role;
	}

	public String getPost_script() {
		return post_script;
	}
}
