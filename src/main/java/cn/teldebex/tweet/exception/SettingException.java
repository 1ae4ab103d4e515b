/*
 * Checked exception whose constructors only forward to TweetException, so any catch of
 * TweetException or TweetCoreException also catches it.
 */
package cn.teldebex.tweet.exception;

import android.content.Context;

public class SettingException extends TweetException {

	private static final long serialVersionUID = -3787252767826209628L;

	public SettingException() {
		super();
	}

	/**
	 * The message text is looked up from a string resource by TweetCoreException.
	 */
	public SettingException(int msgId, Context context) {
		super(msgId, context);
	}

	public SettingException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public SettingException(String detailMessage) {
		super(detailMessage);
	}

	public SettingException(Throwable throwable) {
		super(throwable);
	}

}
