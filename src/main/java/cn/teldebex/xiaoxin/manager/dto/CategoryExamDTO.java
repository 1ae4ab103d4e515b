package cn.teldebex.xiaoxin.manager.dto;

import java.util.ArrayList;

/**
 * The exams of one course. As list rows it counts the course name as a header row followed by
 * one row per exam.
 */
public class CategoryExamDTO {
	private String courseName;
	private ArrayList<ExamDTO> examList;

	/**
	 * The header row plus one row per exam, e.g. 3 for two exams.
	 */
	public int getItemCount() {
		return examList == null ? 1 : examList.size() + 1;
	}

	/**
	 * Row 0 is the course name (a String); row i is the exam at index i - 1 (an ExamDTO).
	 */
	public Object getItem(int position) {
		if (position == 0) {
			return courseName;
		}
		return examList.get(position - 1);
	}
}
