package cn.teldebex.xiaoxin.manager.dto;

/**
 * A comment on a micro-lesson. author is the name of the commenter it replies to, null for a
 * comment that replies to no one; showTime is the time as the server formats it for display.
 */
public class WeiKeCommentDTO {
	private String id;
	private String uid;
	private String name;
	private String role;
	private String author;
	private String message;
	private String showTime;

	public String getId() {
		return id;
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

	public String getAuthor() {
		return author;
	}

	public String getMessage() {
		return message;
	}

	public String getShowTime() {
		return showTime;
	}
}
