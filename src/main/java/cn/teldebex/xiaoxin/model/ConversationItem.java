/*
 * Wraps a chat Conversation with a list of ChatMessageItems and a type that tells normal chats
 * from at-me, comment and praise entries. Built from a stored conversation it copies the fields
 * and shows the last message; built from null it becomes a placeholder with a random contact id.
 * addChatMessageItem keeps both message lists in step and relies on init having given them lists;
 * flush refreshes the summary from a new message, and toConversation hands the fields back.
 * Identity is the conversation id.
 */
package cn.teldebex.xiaoxin.model;

import android.content.Context;

import cn.teldebex.chat.core.entity.ChatMessage;
import cn.teldebex.chat.core.entity.Contact;
import cn.teldebex.chat.core.entity.Conversation;
import cn.teldebex.xiaoxin.R;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.data.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ConversationItem extends Conversation {

	public static final int CONVERSATION_TYPE_NORMAL = 0;
	public static final int CONVERSATION_TYPE_AT_ME = 1;
	public static final int CONVERSATION_TYPE_COMMENT = 2;
	public static final int CONVERSATION_TYPE_PRAISE = 3;
	
    private List<ChatMessageItem> chatMessageItems = new ArrayList<ChatMessageItem>();
    private int conversationType = CONVERSATION_TYPE_NORMAL;
	
	public ConversationItem(Conversation conversation, int conversationType) {
		if (conversation != null) {
			List<ChatMessage> chatMessages = conversation.getChatMessages();
			this.setChatMessages(chatMessages);
			this.setContact(conversation.getContact());
			this.setContent(conversation.getContent());
			this.setCreateDate(conversation.getCreateDate());
			this.setId(conversation.getId());
			this.setNewMsgCount(conversation.getNewMsgCount());
			this.setShowType(conversation.getShowType());
			this.setTitle(conversation.getTitle());
			this.setType(conversation.getType());
			
			// The last message wins: its words become the content and its sender's name the title,
			// replacing the copied values.
			if (!CollectionUtils.isEmpty(chatMessages)) {
				ChatMessage chatMessage = chatMessages.get(chatMessages.size() - 1);
				this.setContent(chatMessage.getWords());
				this.setTitle(chatMessage.getContact().getName());
			}
		} else {
			Contact contact = new Contact();
			contact.setId(StringUtils.getUUID());
			this.setContact(contact);
			Date createDate = null;
			
			// Placeholders get far-future dates so AT_ME is latest, then COMMENT, then PRAISE;
			// NORMAL or any other type leaves the date null.
			switch (conversationType) {
			case CONVERSATION_TYPE_AT_ME:
				createDate = DateUtils.generateDateFrom("5555-01-01 00:00:00");
				break;
			case CONVERSATION_TYPE_COMMENT:
				createDate = DateUtils.generateDateFrom("5554-01-01 00:00:00");
				break;
			case CONVERSATION_TYPE_PRAISE:
				createDate = DateUtils.generateDateFrom("5553-01-01 00:00:00");
				break;
			}
			
			this.setCreateDate(createDate);
		}
		
		this.conversationType = conversationType;
	}

	public List<ChatMessageItem> getChatMessageItems() {
		return chatMessageItems;
	}

	public void setChatMessageItems(List<ChatMessageItem> chatMessageItems) {
		this.chatMessageItems = chatMessageItems;
	}
	
	/**
	 * Appends to both lists, the second in ChatMessage form, so getChatMessages must be non-null,
	 * as init ensures.
	 */
	public void addChatMessageItem(ChatMessageItem chatMessageItem) {
		this.chatMessageItems.add(chatMessageItem);
		this.getChatMessages().add(chatMessageItem.toChatMessage());
	}
	
	/**
	 * Replaces null or empty lists with fresh ones, so even an empty list set by a caller is
	 * swapped for a new one.
	 */
	public void init() {
		if (CollectionUtils.isEmpty(chatMessageItems)) {
			this.chatMessageItems = new ArrayList<ChatMessageItem>();
		}
		
		if (CollectionUtils.isEmpty(this.getChatMessages())) {
			this.setChatMessages(new ArrayList<ChatMessage>());
		}
	}
	
	public void clearNewMessageCount() {
		this.setNewMsgCount(0);
	}

	public void flush(ChatMessageItem chatMessageItem, Context context) {
		this.setContact(chatMessageItem.getContact());
		this.setTitle(chatMessageItem.getContact().getName());
		this.setCreateDate(chatMessageItem.getCreateDate());
		
		// Classify 0 and 1 show the words, 2 to 4 show the voice, picture or video label; any
		// other value keeps the previous content.
		switch (chatMessageItem.getMessageClassify()) {
		case 0:
		case 1:
			this.setContent(chatMessageItem.getWords());
			break;
		case 2:
			this.setContent(context.getString(R.string.view_conversation_content_voice));
			break;
		case 3:
			this.setContent(context.getString(R.string.view_conversation_content_picture));
			break;
		case 4:
			this.setContent(context.getString(R.string.view_conversation_content_video));
			break;
		}
	}

	public Conversation toConversation() {
		Conversation conversation = new Conversation();
		// Passes the same message list and contact references, not copies.
		conversation.setChatMessages(this.getChatMessages());
		conversation.setContact(this.getContact());
		conversation.setContent(this.getContent());
		conversation.setCreateDate(this.getCreateDate());
		conversation.setId(this.getId());
		conversation.setNewMsgCount(this.getNewMsgCount());
		conversation.setShowType(this.getShowType());
		conversation.setTitle(this.getTitle());
		conversation.setType(this.getType());
		return conversation;
	}
	
	public int getConversationType() {
		return conversationType;
	}

	public void setConversationType(int conversationType) {
		this.conversationType = conversationType;
	}

	/**
	 * Equal when of the same class with the same non-null id; an item with a null id equals only
	 * itself.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null)
			return false;
		if (getClass() != o.getClass())
			return false;
		ConversationItem item = (ConversationItem) o;
		if (this.getId() == null || !this.getId().equals(item.getId())) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((this.getId() == null) ? 0 : this.getId().hashCode());
		return result;
	}
	
}
