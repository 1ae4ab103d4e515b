/*
 * Groups a category's members by role: a single creator plus separate lists of admins, ordinary
 * members, teachers, parents and students. Setters keep the very list passed in and getters return
 * that same list, so a caller that changes a returned list changes this object. Any list that was
 * never set stays null.
 */
package cn.teldebex.xiaoxin.manager.dto;

import java.util.ArrayList;

public class CategoryMembersDTO {
	private ForumCreaterDTO creater;
	private ArrayList<ForumAdminDTO> admin;
	private ArrayList<ForumOrdinaryDTO> ordinary;
	private ArrayList<ForumTeacherDTO> teacher;
	private ArrayList<ForumParentDTO> parent;
	private ArrayList<ForumStudentDTO> student;

	public ForumCreaterDTO getCreater() {
		return creater;
	}

	public void setCreater(ForumCreaterDTO creater) {
		this.creater = creater;
	}

	public ArrayList<ForumAdminDTO> getAdmin() {
		return admin;
	}

	public void setAdmin(ArrayList<ForumAdminDTO> admin) {
		this.admin = admin;
	}

	public ArrayList<ForumOrdinaryDTO> getOrdinary() {
		return ordinary;
	}

	public void setOrdinary(ArrayList<ForumOrdinaryDTO> ordinary) {
		this.ordinary = ordinary;
	}

	public ArrayList<ForumTeacherDTO> getTeacher() {
		return teacher;
	}

	public void setTeacher(ArrayList<ForumTeacherDTO> teacher) {
		this.teacher = teacher;
	}

	public ArrayList<ForumParentDTO> getParent() {
		return parent;
	}

	public void setParent(ArrayList<ForumParentDTO> parent) {
		this.parent = parent;
	}

	public ArrayList<ForumStudentDTO> getStudent() {
		return student;
	}

	public void setStudent(ArrayList<ForumStudentDTO> student) {
		this.student = student;
	}
}
