package cn.teldebex.xiaoxin.manager.dto;

import java.util.List;

/**
 * Changes to a tweet already shown, sent along with a tweet list: its counts, whether the user
 * likes it (1) or not (0), the names of the users who like it joined by commas, and its latest
 * comments.
 */
public class UpdateData {
	private String id;
	private int commentCount;
	private int likeCount;
	private int love;
	private String likeUsers;
	private List<TweetCommentDTO> comments;

	public String getId() {
		return id;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public int getLikeCount() {
		return likeCount;
	}

	public int getLove() {
		return love;
	}

	public String getLikeUsers() {
		return likeUsers;
	}

	public List<TweetCommentDTO> getComments() {
		return comments;
	}
}
