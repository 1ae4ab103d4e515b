/*
 * Holds a lesson name, its course name and counts per kind (media, documents, questions, pictures,
 * homework, discussions) as plain values with getters and setters. The counts are boxed Integers,
 * so a count that was never set reads back as null, not zero, and callers must check before
 * unboxing.
 */
package cn.teldebex.xiaoxin.manager.dto;

public class LessonDTO {
	private String lessonName;
	/**
	 * Each count is passed through unchanged; nothing here sums or checks them.
	 */
	private Integer mediaCount;
	private Integer docCount;
	private Integer questionCount;
	private Integer picCount;
	private Integer homeworkCount;
	private Integer discussCount;
	private String courseName;

	public String getLessonName() {
		return lessonName;
	}

	public void setLessonName(String lessonName) {
		this.lessonName = lessonName;
	}

	public Integer getMediaCount() {
		return mediaCount;
	}

	public void setMediaCount(Integer mediaCount) {
		this.mediaCount = mediaCount;
	}

	public Integer getDocCount() {
		return docCount;
	}

	public void setDocCount(Integer docCount) {
		this.docCount = docCount;
	}

	public Integer getQuestionCount() {
		return questionCount;
	}

	public void setQuestionCount(Integer questionCount) {
		this.questionCount = questionCount;
	}

	public Integer getPicCount() {
		return picCount;
	}

	public void setPicCount(Integer picCount) {
		this.picCount = picCount;
	}

	public Integer getHomeworkCount() {
		return homeworkCount;
	}

	public void setHomeworkCount(Integer homeworkCount) {
		this.homeworkCount = homeworkCount;
	}

	public Integer getDiscussCount() {
		return discussCount;
	}

	public void setDiscussCount(Integer discussCount) {
		this.discussCount = discussCount;
	}

	/**
	 * @return the courseName
	 */
	public String getCourseName() {
		return courseName;
	}

	/**
	 * @param courseName
	 *            the courseName to set
	 */
	public void setCourseName(String courseName) {
		this.courseName = courseName;
	}

}
