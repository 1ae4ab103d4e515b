/*
 * Root checked exception of this package: TweetException and TweetCommentException extend it
 * directly, and SettingException through TweetException, so catching it covers all four.
 */
package cn.teldebex.tweet.exception;

import android.content.Context;

public class TweetCoreException extends Exception {

	private static final long serialVersionUID = 4236936719523041539L;

	public TweetCoreException() {
		super();
	}

	public TweetCoreException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public TweetCoreException(String detailMessage) {
		super(detailMessage);
	}

	public TweetCoreException(Throwable throwable) {
		super(throwable);
	}

	/**
	 * Resolves the message from a string resource id in the given Context; a null context or an
	 * unknown id throws before this exception is built.
	 */
	public TweetCoreException(int msgId, Context context) {
		this(context.getString(msgId));
	}

}
