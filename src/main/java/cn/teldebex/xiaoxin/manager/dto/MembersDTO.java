package cn.teldebex.xiaoxin.manager.dto;

import java.io.Serializable;

/**
 * A forum member as the server lists it: user id, name and role.
 */
public class MembersDTO implements Serializable {
	private static final long serialVersionUID = 1L;

	private String uid;
	private String name;
	private String role;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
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
}
