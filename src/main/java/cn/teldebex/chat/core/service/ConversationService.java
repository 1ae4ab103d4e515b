/*
 * Declares conversation operations for a user: paged or full loading, adding, updating and
 * deleting conversations, marking messages read and refreshing message counts. Every method
 * declares HttpException. The delete, mark-read and count methods also name the unchecked
 * LeChatException.
 */
package cn.teldebex.chat.core.service;

import android.content.Context;

import cn.teldebex.chat.core.entity.Conversation;
import cn.teldebex.chat.core.exception.LeChatException;

import com.cysano.foxdb.engine.Pager;
import com.cysano.foxutils.exception.HttpException;

import java.util.List;

/**
 * 会话相关服务
 */
public interface ConversationService {

	void loadConversations(String username, Pager<Conversation> pager,
			Context context) throws HttpException;

	List<Conversation> loadConversations(String username, Context context) throws HttpException;

	void addConversation(String username, Conversation conversation,
			Context context) throws HttpException;

	void addConversations(String username, List<Conversation> conversations,
			Context context) throws HttpException;

	/**
	 * There are two deleteConversation overloads: this one identifies the conversation by friend
	 * name and head photo, the next one by conversation id.
	 */
	void deleteConversation(String username, String friendName, String friendHeadPhoto,
			Context context) throws HttpException, LeChatException;

	void deleteConversation(String username, String conversationId,
			Context context) throws HttpException, LeChatException;
	
	void setMessagesRead(String username, String friendName,
			Context context) throws HttpException, LeChatException;

	void updateConversation(String username, Conversation conversation2Update,
			Context context) throws HttpException;
	
	/**
	 * Returns the count as a String; this longer overload also takes the user's and the friend's
	 * head photos.
	 */
	String flushMessageCount(String username, String userHead, String friendHeadPhoto, Context context) throws HttpException, LeChatException;
	
	String flushMessageCount(String username, Context context) throws HttpException, LeChatException;
	
}
