package cn.teldebex.xiaoxin.manager.dto;

/**
 * The server's answer to an operation: whether it succeeded and, on failure, its message. A
 * response without a success flag counts as failed.
 */
public class ServerResult {
	private boolean success;
	private String message;

	public boolean getSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}
}
