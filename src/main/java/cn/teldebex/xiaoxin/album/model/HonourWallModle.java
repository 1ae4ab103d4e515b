package cn.teldebex.xiaoxin.album.model;

import java.util.List;

/**
 * 荣誉墙: the honours a user has got and those still to get.
 */
public class HonourWallModle {

	private boolean success;
	private String message;
	private List<ProfileHonourModle> get;
	private List<ProfileHonourModle> no;

	public boolean isSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}

	public List<ProfileHonourModle> getGet() {
		return get;
	}

	public List<ProfileHonourModle> getNo() {
		return no;
	}
}
