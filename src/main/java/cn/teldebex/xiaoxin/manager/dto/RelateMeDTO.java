package cn.teldebex.xiaoxin.manager.dto;

/**
 * An event that concerns the user: someone (uid, name) liked, commented on or mentioned the user
 * in a feed. type is "like", "relative", "comment" or "comment_like"; comment is that person's
 * text, or commentAudoResourceId its voice. fname and message are the author and text of the feed
 * it refers to, whose picture is decorationPicPath or resourceId (isImage "1"; otherwise a voice).
 * dateline is in seconds.
 */
public class RelateMeDTO {
	private String uid;
	private String name;
	private String type;
	private long dateline;
	private String comment;
	private String commentAudoResourceId;
	private String feedId;
	private String feedType;
	private String fname;
	private String message;
	private String decorationPicPath;
	private String resourceId;
	private String isImage;

	public String getUid() {
		return uid;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public long getDateline() {
		return dateline;
	}

	public String getComment() {
		return comment;
	}

	public String getCommentAudoResourceId() {
		return commentAudoResourceId;
	}

	public String getFeedId() {
		return feedId;
	}

	public String getFeedType() {
		return feedType;
	}

	public String getFname() {
		return fname;
	}

	public String getMessage() {
		return message;
	}

	public String getDecorationPicPath() {
		return decorationPicPath;
	}

	public String getResourceId() {
		return resourceId;
	}

	public String getIsImage() {
		return isImage;
	}
}
