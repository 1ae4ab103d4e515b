package cn.teldebex.xiaoxin.manager.dto;

/**
 * Answer to publishing a tweet comment, carrying the comment as the server stored it.
 */
public class TweetCommentResultDTO extends ServerResult {
	private TweetCommentDTO comment;

	public TweetCommentDTO getComment() {
		return comment;
	}
}
