/*
 * Defines three exam message kinds; each constant's toString returns the lowercase core type
 * string it was built with.
 */
package cn.teldebex.xiaoxin.enums;

public enum ExamMessageEnum {
	course_homework("course_homework"),course_media("course_media"),course_quiz("course_quiz");
	private String coreType;
	private ExamMessageEnum(String coreType) {
		this.coreType=coreType;
	}
	@Override
	public String toString() {
		return coreType;
	}
}
