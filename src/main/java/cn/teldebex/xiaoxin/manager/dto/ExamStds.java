package cn.teldebex.xiaoxin.manager.dto;

/**
 * A student who takes an exam.
 */
public class ExamStds {
	private int uid;
	private String name;

	public int getUid() {
		return uid;
	}

	public String getName() {
		return name;
	}
}
