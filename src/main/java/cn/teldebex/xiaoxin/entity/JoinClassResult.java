package cn.teldebex.xiaoxin.entity;

/**
 * Reply to joining a class by its code.
 */
public class JoinClassResult {

	private boolean success;
	private String message;
	// 加入的班级id
	private String classId;

	public boolean isSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}

	public String getClassId() {
		return classId;
	}
}
