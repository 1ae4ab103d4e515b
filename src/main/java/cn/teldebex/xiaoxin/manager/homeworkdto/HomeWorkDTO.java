package cn.teldebex.xiaoxin.manager.homeworkdto;

/**
 * A homework in the homework list.
 */
public class HomeWorkDTO {

	private String id;
	private String content;
	// 发布时间, in seconds
	private long dateline;
	// 0: not read yet
	private int readed;
	// 0: not starred
	private int star;
	// 接收作业的学生数
	private String stdCount;
	// 已提交的学生数
	private int submitCount;

	public String getId() {
		return id;
	}

	public String getContent() {
		return content;
	}

	/**
	 * The publish time in milliseconds.
	 */
	public long getDateline() {
		return dateline * 1000L;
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

	public void setStar(int star) {
		this.star = star;
	}

	public String getStdCount() {
		return stdCount;
	}

	public int getSubmitCount() {
		return submitCount;
	}
}
