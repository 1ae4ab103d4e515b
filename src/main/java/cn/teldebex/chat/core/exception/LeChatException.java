/*
 * Base unchecked exception for the chat layer, so callers are not forced to catch it.
 * ContactLoginException extends it.
 */
package cn.teldebex.chat.core.exception;

import android.content.Context;

/**
 * 聊天运行时异常
 */
public class LeChatException extends RuntimeException {

	private static final long serialVersionUID = -4420454033495589837L;

	public LeChatException() {
		super();
	}

	public LeChatException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public LeChatException(String detailMessage) {
		super(detailMessage);
	}

	public LeChatException(Throwable throwable) {
		super(throwable);
	}

	/**
	 * Looks up the message text from a string resource id through the Context; a null context
	 * throws NullPointerException before the exception exists.
	 */
	public LeChatException(Context context, int exceptionId) {
		this(context.getString(exceptionId));
	}

}
