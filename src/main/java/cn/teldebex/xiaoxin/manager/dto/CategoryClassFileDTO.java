/*
 * Pairs a ClassFileDTO with a course name and a flag telling whether the entry is an item; the
 * flag is written through setIsItem and read through isItem.
 */
package cn.teldebex.xiaoxin.manager.dto;

public class CategoryClassFileDTO {
	private ClassFileDTO classFileDTO;
	private String courseName;
	private boolean isItem;

	public boolean isItem() {
		return isItem;
	}

	public void setIsItem(boolean isItem) {
		this.isItem = isItem;
	}

	public String getCourseName() {
		return courseName;
	}

	public void setCourseName(String courseName) {
		this.courseName = courseName;
	}

	public ClassFileDTO getClassFileDTO() {
		return classFileDTO;
	}

	public void setClassFileDTO(ClassFileDTO classFileDTO) {
		this.classFileDTO = classFileDTO;
	}

}
