/*
 * Unchecked exception for a failed contact login, declared by ContactService.login. Each
 * constructor only forwards to the matching LeChatException constructor, including the one that
 * turns a string resource id into the message.
 */
package cn.teldebex.chat.core.exception;

import android.content.Context;

public class ContactLoginException extends LeChatException {

	private static final long serialVersionUID = 6448853882328065473L;

	public ContactLoginException() {
		super();
	}

	public ContactLoginException(Context context, int exceptionId) {
		super(context, exceptionId);
	}

	public ContactLoginException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public ContactLoginException(String detailMessage) {
		super(detailMessage);
	}

	public ContactLoginException(Throwable throwable) {
		super(throwable);
	}

}
