package cn.teldebex.chat.core.entity;

import com.cysano.foxdb.annotation.Column;
import com.cysano.foxdb.annotation.Id;
import com.cysano.foxdb.annotation.ManyToOne;
import com.cysano.foxdb.annotation.Table;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * 会话. Stored in table t_conversation; the messages are not stored with it (they point at
 * their conversation instead).
 */
@Table(name = "t_conversation")
public class Conversation implements Serializable {

	private static final long serialVersionUID = 6140930813626735172L;

	@Id
	private String id;
	/**
	 * The other side of the conversation: a person, or the forum of a group conversation.
	 */
	@ManyToOne
	private Contact contact;
	@Column
	private String title;
	// 最后一条消息的内容
	@Column
	private String content;
	@Column
	private Date createDate;
	/**
	 * Unread messages; -1 shows a mark without a number.
	 */
	@Column
	private int newMsgCount;
	/**
	 * How the content is shown, as ChatMessage.messageClassify: 0 and 1 text, 2 voice, 3
	 * picture.
	 */
	@Column
	private int showType;
	/**
	 * 0: between two people, 1: group (forum) conversation.
	 */
	@Column
	private int type;
	private List<ChatMessage> chatMessages;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Contact getContact() {
		return contact;
	}

	public void setContact(Contact contact) {
		this.contact = contact;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public int getNewMsgCount() {
		return newMsgCount;
	}

	public void setNewMsgCount(int newMsgCount) {
		this.newMsgCount = newMsgCount;
	}

	public int getShowType() {
		return showType;
	}

	public void setShowType(int showType) {
		this.showType = showType;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public List<ChatMessage> getChatMessages() {
		return chatMessages;
	}

	public void setChatMessages(List<ChatMessage> chatMessages) {
		this.chatMessages = chatMessages;
	}
}
