/*
 * Declares the chat message operations: paged and whole-conversation loading, storing single or
 * batched messages, fetching received messages, forum messages, sending, uploading an attachment
 * and removing the messages between two users. The network-facing methods declare HttpException,
 * and sending and uploading also declare FileNotFoundException, so callers must handle both. Every
 * method takes an Android Context.
 */
package cn.teldebex.chat.core.service;

import android.content.Context;

import cn.teldebex.chat.core.entity.ChatMessage;
import cn.teldebex.chat.core.entity.Contact;
import cn.teldebex.chat.core.entity.Conversation;
import cn.teldebex.xiaoxin.entity.XmppDto;
import cn.teldebex.xiaoxin.manager.dto.ChatMessageDTO;
import cn.teldebex.xiaoxin.service.xmpp.XmppMsg;

import com.cysano.foxdb.engine.Pager;
import com.cysano.foxutils.exception.HttpException;

import java.io.FileNotFoundException;
import java.util.List;

/**
 * 聊天信息服务
 */
public interface ChatMessageService {

	void loadChatMessages(Contact contact, Conversation conversation,
			Pager<ChatMessage> pager, Context context) throws HttpException;

	void addChatMessage(ChatMessage chatMessage, Context context);

	void addChatMessages(List<ChatMessage> chatMessages, Context context);

	/**
	 * Overload keyed only by conversation id: unlike the paged form it returns the list directly
	 * and declares no checked exception.
	 */
	List<ChatMessage> loadChatMessages(Context context, String conversationId);

	List<ChatMessage> receiveChatMessages(Contact contact,
			Conversation conversation, String messageId, Context context)
			throws HttpException;

	void loadChatForumMessages(Contact contact, String headPhoto,
			Conversation conversation, Pager<ChatMessage> pager, Context context)
			throws HttpException;

	ChatMessageDTO sendChatMessage(String username, ChatMessage chatMessage,
			Context context) throws HttpException, FileNotFoundException;

	XmppDto uploadAttachment(XmppMsg xmppMsg, Context context)
			throws HttpException, FileNotFoundException;

	void removeChatMessages(String username, String friendName,
			Context context);

}
