/*
 * Checked exception that forwards every constructor to TweetCoreException; TweetService and
 * HomeWorkService declare it, and SettingException extends it, so catching it also catches
 * SettingException.
 */
package cn.teldebex.tweet.exception;

import android.content.Context;

public class TweetException extends TweetCoreException {

	private static final long serialVersionUID = -2301912079903745647L;

	public TweetException() {
		super();
	}

	public TweetException(int msgId, Context context) {
		super(msgId, context);
	}

	public TweetException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public TweetException(String detailMessage) {
		super(detailMessage);
	}

	public TweetException(Throwable throwable) {
		super(throwable);
	}

}
