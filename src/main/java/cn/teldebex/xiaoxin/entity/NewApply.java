package cn.teldebex.xiaoxin.entity;

/**
 * Extras of a friend system message: a new friend application or a removed friend.
 */
public class NewApply {

	// 申请者id
	private String id;
	// 相关好友的用户id
	private String uid;
	/**
	 * 0: not answered, 1: agreed, 2: ignored.
	 */
	private int applyResult;

	public String getId() {
		return id;
	}

	public String getUid() {
		return uid;
	}

	public void setApplyResult(int applyResult) {
		this.applyResult = applyResult;
	}
}
