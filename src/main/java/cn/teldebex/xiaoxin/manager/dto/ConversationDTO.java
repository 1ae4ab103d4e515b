package cn.teldebex.xiaoxin.manager.dto;

import cn.teldebex.chat.core.entity.Contact;
import cn.teldebex.chat.core.entity.Conversation;

import com.cysano.foxutils.model.FoxBitmap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

/**
 * One entry of the private message list: a chat with a person, or with a forum (type "forum"),
 * with its latest message, its time in seconds and the number of unread messages.
 */
public class ConversationDTO {
	public static final String TYPE_FORUM = "forum";

	private String uid;
	private String name;
	private String role;
	private String msg;
	private Long dateline;
	private int newCount;
	private String type;
	private long forumId;
	private long fieldId;

	public String getUid() {
		return uid;
	}

	public String getName() {
		return name;
	}

	public String getRole() {
		return role;
	}

	public String getMsg() {
		return msg;
	}

	public String getType() {
		return type;
	}

	public long getForumId() {
		return forumId;
	}

	public long getFieldId() {
		return fieldId;
	}

	/**
	 * dateline is in seconds; a missing one gives the current time.
	 */
	private Date createDate() {
		return dateline == null ? new Date() : new Date(dateline * 1000);
	}

	/**
	 * A forum chat has the forum as contact and fieldId as conversation id, with type 1, as
	 * ForumDTO builds it. A chat with a person has that person as contact, and the person's id is
	 * also the conversation id. The conversation carries no messages.
	 */
	public Conversation toConversation(String baseUrl) {
		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
		Conversation conversation = new Conversation();
		Contact contact = new Contact();
		if (TYPE_FORUM.equals(type)) {
			contact.setId(String.valueOf(forumId));
			conversation.setId(String.valueOf(fieldId));
			conversation.setType(1);
		} else {
			contact.setId(uid);
			conversation.setId(uid);
		}
		contact.setName(name);
		contact.setRole(role);
		FoxBitmap photo = new FoxBitmap();
		photo.setId(contact.getId());
		photo.setDownloadState(0);
		photo.setUrl(baseUrl + "account/" + contact.getId() + "/avatar?default=false");
		contact.setPhotoJson(gson.toJson(photo));
		conversation.setContact(contact);
		conversation.setTitle(name);
		conversation.setContent(msg);
		conversation.setCreateDate(createDate());
		conversation.setNewMsgCount(newCount);
		conversation.setChatMessages(null);
		return conversation;
	}
}
