package cn.teldebex.xiaoxin.manager.dto;

/**
 * A receiver who has read a class notice, with the time read in seconds.
 */
public class TweetNoticeReadDTO {
	private long uid;
	private String role;
	private String name;
	private long dateline;

	public long getUid() {
		return uid;
	}

	public String getRole() {
		return role;
	}

	public String getName() {
		return name;
	}

	public long getDateline() {
		return dateline;
	}
}
