package cn.teldebex.xiaoxin.manager.dto;

/**
 * The tweet that a tweet shares or replies to: its author, title and content. sharemore tells
 * that the shared tweet has more than is shown; none is the text shown in place of a shared
 * tweet that is gone.
 */
public class ShareDTO {
	private String uid;
	private String name;
	private String role;
	private String title;
	private String content;
	private boolean sharemore;
	private String none;

	public String getUid() {
		return uid;
	}

	public String getName() {
		return name;
	}

	public String getRole() {
		return role;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public boolean isSharemore() {
		return sharemore;
	}

	public String getNone() {
		return none;
	}
}
