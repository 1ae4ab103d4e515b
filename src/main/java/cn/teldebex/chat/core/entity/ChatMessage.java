package cn.teldebex.chat.core.entity;

import com.cysano.foxdb.annotation.Column;
import com.cysano.foxdb.annotation.Id;
import com.cysano.foxdb.annotation.ManyToOne;
import com.cysano.foxdb.annotation.Table;

import java.io.Serializable;
import java.util.Date;

/**
 * 聊天消息. Stored in table t_chat_message; the contact and conversation are kept as the
 * relations contact_id and conversation_id.
 */
@Table(name = "t_chat_message")
public class ChatMessage implements Serializable {

	private static final long serialVersionUID = -2718569054873263015L;

	/**
	 * The server's message id.
	 */
	@Id
	private String id;
	// 发送者
	@ManyToOne
	private Contact contact;
	// 所属会话
	@ManyToOne
	private Conversation conversation;
	@Column(nullable = false)
	private Date createDate;
	/**
	 * 0: received, 1: sent.
	 */
	@Column
	private int inOrOut;
	/**
	 * 0 and 1: text or emoji, 2: voice, 3: picture, 4: video.
	 */
	@Column
	private int messageClassify;
	/**
	 * 0: sending, 1: sent, -1: failed.
	 */
	@Column
	private int sendState;
	@Column
	private String words;
	@Column
	private String name;
	@Column
	private boolean isRead;
	@Column
	private String role;
	@Column
	private String uid;
	/**
	 * Received attachments: a FoxAudio or a list of FoxBitmap as JSON.
	 */
	@Column
	private String attachmentJson;
	/**
	 * The local attachment of a message being sent: a single FoxBitmap as JSON. Not stored.
	 */
	private String _attachmentJson;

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

	public Conversation getConversation() {
		return conversation;
	}

	public void setConversation(Conversation conversation) {
		this.conversation = conversation;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public int getInOrOut() {
		return inOrOut;
	}

	public void setInOrOut(int inOrOut) {
		this.inOrOut = inOrOut;
	}

	public int getMessageClassify() {
		return messageClassify;
	}

	public void setMessageClassify(int messageClassify) {
		this.messageClassify = messageClassify;
	}

	public int getSendState() {
		return sendState;
	}

	public void setSendState(int sendState) {
		this.sendState = sendState;
	}

	public String getWords() {
		return words;
	}

	public void setWords(String words) {
		this.words = words;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean getIsRead() {
		return isRead;
	}

	public void setIsRead(boolean isRead) {
		this.isRead = isRead;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getAttachmentJson() {
		return attachmentJson;
	}

	public void setAttachmentJson(String attachmentJson) {
		this.attachmentJson = attachmentJson;
	}

	public String get_attachmentJson() {
		return _attachmentJson;
	}

	public void set_attachmentJson(String _attachmentJson) {
		this._attachmentJson = _attachmentJson;
	}
}
