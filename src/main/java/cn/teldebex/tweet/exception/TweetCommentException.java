/*
 * Checked exception whose constructors only forward to TweetCoreException. It sits beside
 * TweetException, not under it, so a handler catching only TweetException misses it;
 * TweetCommentService declares it instead.
 */
package cn.teldebex.tweet.exception;

import android.content.Context;

public class TweetCommentException extends TweetCoreException {

	private static final long serialVersionUID = -6434744085773759743L;

	public TweetCommentException() {
		super();
	}

	public TweetCommentException(int msgId, Context context) {
		super(msgId, context);
	}

	public TweetCommentException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public TweetCommentException(String detailMessage) {
		super(detailMessage);
	}

	public TweetCommentException(Throwable throwable) {
		super(throwable);
	}

}
