/*
 * A general reply of a success flag and a message, with a setter as well as a getter for each
 * field.
 */
package cn.teldebex.xiaoxin.entity;

/**
 * A plain success flag with a message.
 */
public class Result {

	private boolean success;
	private String message;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
