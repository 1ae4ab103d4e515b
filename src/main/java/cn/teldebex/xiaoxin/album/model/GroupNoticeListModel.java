/*
 * One group notice as the server sends it, exposed through getters only: its id, title, content,
 * the publisher's name, the publish time in seconds and the list of attachments.
 */
package cn.teldebex.xiaoxin.album.model;

import cn.teldebex.xiaoxin.manager.dto.AttachmentDTO;

import java.util.List;

/**
 * 群公告.
 */
public class GroupNoticeListModel {

	private long id;
	private String title;
	private String content;
	// 发布者
	private String name;
	// 发布时间, in seconds
	private long dateline;
	private List<AttachmentDTO> attachmentList;

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getName() {
		return name;
	}

	public long getDateline() {
		return dateline;
	}

	public List<AttachmentDTO> getAttachmentList() {
		return attachmentList;
	}
}
