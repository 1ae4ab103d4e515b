/*
 * The reply to a join-school request: a success flag, a message, and whether the application was
 * already approved.
 */
package cn.teldebex.xiaoxin.entity;

/**
 * Reply to joining a school.
 */
public class JoinSchoolResult {

	private boolean success;
	private String message;
	// 申请已通过审核
	private boolean approve;

	public boolean isSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}

	public boolean isApprove() {
		return approve;
	}
}
