package cn.teldebex.xiaoxin.manager.dto;

/**
 * A student's answer to one question, sent to the server as JSON: the question id, the answer
 * (text, or a list of {value, text} maps) and the mark the app computed (0 wrong, 1 right,
 * 2 to be checked).
 */
public class QuestionAnswerBean {
	private long id;
	private Object answer;
	private int success;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Object getAnswer() {
		return answer;
	}

	public void setAnswer(Object answer) {
		this.answer = answer;
	}

	public void setSuccess(int success) {
		this.success = success;
	}
}
