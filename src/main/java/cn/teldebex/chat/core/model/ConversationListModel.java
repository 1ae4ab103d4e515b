/*
 * Serializable wrapper so a conversation list can be cached as one object; the getter returns the
 * very list reference passed in, and a null list stays null.
 */
package cn.teldebex.chat.core.model;

import cn.teldebex.chat.core.entity.Conversation;

import java.io.Serializable;
import java.util.List;

/**
 * A list of conversations, cached as one object.
 */
public class ConversationListModel implements Serializable {

	private static final long serialVersionUID = 4725208610336187095L;

	private List<Conversation> conversations;

	public ConversationListModel(List<Conversation> conversations) {
		this.conversations = conversations;
	}

	public List<Conversation> getConversations() {
		return conversations;
	}
}
