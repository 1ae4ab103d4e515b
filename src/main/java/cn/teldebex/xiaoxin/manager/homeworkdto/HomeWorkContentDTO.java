package cn.teldebex.xiaoxin.manager.homeworkdto;

import java.util.ArrayList;

/**
 * A homework's content and attachments. A message instead means the homework is gone.
 */
public class HomeWorkContentDTO {

	private String content;
	private String message;
	private ArrayList<HomeWorkAttachDTO> resList;

	public String getContent() {
		return content;
	}

	public String getMessage() {
		return message;
	}

	public ArrayList<HomeWorkAttachDTO> getResList() {
		return resList;
	}
}
