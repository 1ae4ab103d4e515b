package cn.teldebex.xiaoxin.manager.dto;

/**
 * One question of an exam. options, answer and stdAnswer keep the JSON shape the server sends
 * for the question type: text, a number, or a list of {text, value, resource} maps. answer is the
 * right answer and stdAnswer the student's own, null while unanswered; success is the mark of the
 * student's answer (0 wrong, 1 right, 2 to be checked).
 */
public class ExamCourseDTO {
	private long id;
	/** Question type: 0 single choice, 1 multiple choice, 2 essay, 3 blanks, 4 matching, 5 true/false. */
	private int questionType;
	/** Display name of the question type. */
	private String type;
	private String questionTitle;
	private Object options;
	private Object answer;
	private Object stdAnswer;
	private Integer success;
	private String analysis;
	private Integer correctPercent;
	private Integer faultCount;
	/** Attachment of the question. */
	private String fileType;
	private String filePath;
	private String resourceModuleId;
	private String resourceName;
	private String suffix;

	public long getId() {
		return id;
	}

	public int getQuestionType() {
		return questionType;
	}

	public String getType() {
		return type;
	}

	public String getQuestionTitle() {
		return questionTitle;
	}

	public Object getOptions() {
		return options;
	}

	public Object getAnswer() {
		return answer;
	}

	public Object getStdAnswer() {
		return stdAnswer;
	}

	public Integer getSuccess() {
		return success;
	}

	public String getAnalysis() {
		return analysis;
	}

	public Integer getCorrectPercent() {
		return correctPercent;
	}

	public Integer getFaultCount() {
		return faultCount;
	}

	public String getFileType() {
		return fileType;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getResourceModuleId() {
		return resourceModuleId;
	}

	public String getResourceName() {
		return resourceName;
	}

	public String getSuffix() {
		return suffix;
	}
}
