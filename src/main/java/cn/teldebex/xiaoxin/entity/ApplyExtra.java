package cn.teldebex.xiaoxin.entity;

/**
 * Extras of a group system message, naming the member it concerns.
 */
public class ApplyExtra {

	private String uid;

	public String getUid() {
		return uid;
	}
}
