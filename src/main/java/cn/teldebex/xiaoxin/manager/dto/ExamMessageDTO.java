package cn.teldebex.xiaoxin.manager.dto;

import cn.teldebex.xiaoxin.enums.ExamMessageEnum;

/**
 * A course notification: new homework, micro-lesson or quiz. nid is the notification's own id,
 * id the id of the item it points to. dateline is in seconds; readed is 0 while unread.
 */
public class ExamMessageDTO {
	private String nid;
	private String id;
	private ExamMessageEnum type;
	private String title;
	private String name;
	private long dateline;
	private int readed;
	private int star;

	public String getNid() {
		return nid;
	}

	public String getId() {
		return id;
	}

	public ExamMessageEnum getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getName() {
		return name;
	}

	public long getDateline() {
		return dateline;
	}

	public int getReaded() {
		return readed;
	}

	public void setReaded(int readed) {
		this.readed = readed;
	}

	public int getStar() {
		return star;
	}

	/**
	 * The quiz this notification points to; id must be numeric.
	 */
	public ExamDTO toExamDTO() {
		ExamDTO exam = new ExamDTO();
		exam.setId(Long.parseLong(id));
		exam.setExamName(title);
		return exam;
	}
}
