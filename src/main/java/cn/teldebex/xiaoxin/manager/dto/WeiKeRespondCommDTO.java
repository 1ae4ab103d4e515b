package cn.teldebex.xiaoxin.manager.dto;

/**
 * Answer to publishing a micro-lesson comment, carrying the comment as the server stored it.
 */
public class WeiKeRespondCommDTO extends ServerResult {
	private WeiKeCommentDTO comment;

	/**
	 * The published comment, or null when the server reports a failure.
	 */
	public WeiKeCommentDTO toWeiKeComment() {
		return getSuccess() ? comment : null;
	}
}
