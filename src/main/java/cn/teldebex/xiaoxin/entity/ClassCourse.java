/*
 * A serializable course offered when publishing a micro-lesson: an id and a course name, readable
 * through getters only, with a fixed serialVersionUID.
 */
package cn.teldebex.xiaoxin.entity;

import java.io.Serializable;

/**
 * 课程, offered when publishing a micro-lesson.
 */
public class ClassCourse implements Serializable {

	private static final long serialVersionUID = -5185094622467230731L;

	private String id;
	private String courseName;

	public String getId() {
		return id;
	}

	public String getCourseName() {
		return courseName;
	}
}
