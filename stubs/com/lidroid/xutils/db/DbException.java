// Replacement for xUtils' DbException (xUtils is not served on Maven Central): a failed DbUtils operation.
package com.lidroid.xutils.db;

public class DbException extends Exception {

	private static final long serialVersionUID = 1L;

	public DbException(String message) {
		super(message);
	}

	/**
	 * The message is never null: it falls back to the cause's description.
	 */
	public DbException(Throwable cause) {
		super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
	}
}
