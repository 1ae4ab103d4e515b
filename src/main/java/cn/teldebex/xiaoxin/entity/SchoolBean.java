package cn.teldebex.xiaoxin.entity;

import java.io.Serializable;

/**
 * 学校, as found by a school search.
 */
public class SchoolBean implements Serializable {

	private static final long serialVersionUID = 3130937291406420958L;

	private String id;
	private String name;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
