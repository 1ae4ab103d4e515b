/*
 * Loads conversation lists, unread counts and read/delete actions from the server, and saves or
 * updates conversations in the local db_chat.db. Remote calls use the HttpUtils obtained once from
 * beans.xml and build URLs from its host plus "xiaoxun/services/lexin/". Replies are parsed with a
 * new Gson each time, and each ConversationDTO becomes a Conversation based on host + "xiaoxun/".
 * The count methods hand back a MessageCount re-serialized as JSON text. The read and delete calls
 * send GET requests and do not use the reply body.
 */
package cn.teldebex.xiaoxin.manager.chat;

import android.content.Context;

import cn.dorrolor.foxioc.bean.BeanFactory;
import cn.dorrolor.foxioc.xmlbeanfactory.XmlBeanFactory;
import cn.teldebex.chat.core.entity.Conversation;
import cn.teldebex.chat.core.exception.LeChatException;
import cn.teldebex.chat.core.service.ConversationService;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.manager.dto.ConversationDTO;
import cn.teldebex.xiaoxin.manager.dto.MessageCountDTO;

import com.cysano.foxdb.core.FoxDB;
import com.cysano.foxdb.core.Session;
import com.cysano.foxdb.core.Transaction;
import com.cysano.foxdb.engine.Pager;
import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.tool.HttpUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.db.DbUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConversationServiceImpl implements ConversationService {
	private Session session;
	private DbUtils db;
	private BeanFactory beanFactory;
	private HttpUtils httpUtils;
	public static final String TAG = "LeChat-ConversationServiceImpl";
	
	/**
	 * Builds the factory only on the first call; later calls keep the same httpUtils.
	 */
	private void initBeans(Context context){
		if(beanFactory == null){
			beanFactory = new XmlBeanFactory("beans.xml", context);
			httpUtils = (HttpUtils) beanFactory.getBean("httpUtils");			
		}
	}
	
	/**
	 * Every local operation calls this first, so each one works on a newly created session.
	 */
	private void initDB(Context context){
		db = FoxDB.create(context, "db_chat.db", 1);
		session = new Session(context, "db_chat.db");
	}
	
	@Override
	public List<Conversation> loadConversations(String userId,Context context)
			throws HttpException {
		List<Conversation> conversations = new ArrayList<Conversation>();
		initBeans(context);
		// Always asks for page 1 with 10 records. An HttpException from the request is not caught
		// and reaches the caller unchanged.
		String result = httpUtils.httpGetForString(context,
				httpUtils.getHost()
				+ "xiaoxun/services/lexin/pm/" + userId + "/list"
				+ "?page=1&limit=10");
		
		
		if (!StringUtils.isEmpty(result)) {
			try {
				Gson gson = new Gson();
				List<ConversationDTO> conversationDTOs = gson.fromJson(result,
						new TypeToken<List<ConversationDTO>>() {
						}.getType());
				
				if(!CollectionUtils.isEmpty(conversationDTOs)){
					for(ConversationDTO dto : conversationDTOs){
						Conversation conversation = dto.toConversation(httpUtils.getHost()
				+ "xiaoxun/");
						conversations.add(conversation);
					}
				}
			} catch (JsonSyntaxException e) {
				// Malformed JSON is only printed, and the method returns an empty list, because
				// parsing fails before the loop runs.
				e.printStackTrace();
			}
		}		
		return conversations;
	}
	
	
	/**
	 * 获取分页消息会话列表
	 */
	@Override
	public void loadConversations(String userId, Pager<Conversation> pager, Context context)
			throws HttpException {
		List<Conversation> conversations = new ArrayList<Conversation>();
		initBeans(context);
		Map<String, Object> params = new HashMap<String, Object>();
		// The page and size come from the pager. For example, current page 2 with 20 records sends
		// page=2 and limit=20 through formatUrl.
		params.put("page", pager.getCurrentPage());
		params.put("limit", pager.getRecordsNumber());
		String url = httpUtils
		.formatUrl(
				httpUtils.getHost()
				+ "xiaoxun/services/lexin/pm/" + userId + "/list",
				params);
		String result = httpUtils.httpGetForString(context,url);
		if (!StringUtils.isEmpty(result)) {
			try {
				Gson gson = new Gson();
				List<ConversationDTO> conversationDTOs = gson.fromJson(result,
						new TypeToken<List<ConversationDTO>>() {
						}.getType());
				
				if(!CollectionUtils.isEmpty(conversationDTOs)){
					for(ConversationDTO dto : conversationDTOs){
						Conversation conversation = dto.toConversation(httpUtils.getHost()
				+ "xiaoxun/");
						conversations.add(conversation);
					}
					// Content is set only when the server returns at least one conversation;
					// otherwise the pager keeps its previous content.
					pager.setContent(conversations);
				}
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}		
	}

	@Override
	public void addConversation(String userId, Conversation conversation, Context context) {
		initDB(context);
		session.save(conversation);
	}

	@Override
	public void addConversations(String userId, List<Conversation> conversations, Context context) {
		initDB(context);
		// All saves share one transaction, which is committed after the loop.
		Transaction tx = session.beginTransaction();
		try {
			for(Conversation conversation : conversations){
				session.save(conversation);
			}
			tx.commit();
		} finally {
			tx.rollback();
		}
	}

	@Override
	public void updateConversation(String userId, Conversation conversation, Context context) {
		initDB(context);
		// Changes an existing stored row instead of inserting a new one as addConversation does.
		session.update(conversation);
	}
	
	/**
	 * 刷新消息提醒
	 */
	@Override
	public String flushMessageCount(String userId, Context context)
	throws HttpException, LeChatException {
		initBeans(context);
		String url = httpUtils.getHost() + "xiaoxun/services/lexin/user/"+userId+"/new/count";
		String result = httpUtils.httpGetForString(context,url);
		Gson gson = new Gson();
		if (!StringUtils.isEmpty(result)) {
			try {
			MessageCountDTO dto = gson.fromJson(result, MessageCountDTO.class);	
			// The DTO is converted to MessageCount and serialized again, so callers get that shape
			// rather than the raw reply. An empty reply returns null.
			return gson.toJson(dto.toMessageCount());
			} catch (JsonSyntaxException e) {
				throw new LeChatException(context, R.string.ex_response_illegal);
			} 			
		} 
		return null;
	}
	
	/**
	 * 消息行为刷新提醒
	 * 
	 * @param userId
	 * @param latestTweetId 动态最新Id
	 * @param latestChatMessageId 私信最新Id
	 * @param context
	 * 
	 * @return
	 * @throws HttpException
	 * @throws LeChatException
	 */
	@Override
	public String flushMessageCount(
			String userId,String latestTweetId,String latestChatMessageId,Context context) throws HttpException,
			LeChatException {
		String messageCount = null;
		initBeans(context);
		String url = httpUtils.getHost() + "xiaoxun/services/lexin/user/"+userId+"/new/count";
		HashMap<String,Object> params = new HashMap<String,Object>();
		// feedId is added only for a non-empty id other than "-1". With "-1" the plain count URL
		// is requested.
		if(!StringUtils.isEmpty(latestTweetId) && !latestTweetId.equals("-1")){
			params.put("feedId", latestTweetId);
		}
		if(params.size()>0){
			url = httpUtils.formatUrl(url, params);
		}
		String result = httpUtils.httpGetForString(context,url);
		// A reply that is not JSON, including an empty one, is rejected before parsing.
		if(!StringUtils.isJson(result)){
			throw new LeChatException(context, R.string.ex_response_illegal);
		}
		Gson gson = new Gson();
		if (StringUtils.isJson(result)) {
			try {
			MessageCountDTO dto = gson.fromJson(result, MessageCountDTO.class);	
			 messageCount = gson.toJson(dto.toMessageCount());
			} catch (JsonSyntaxException e) {
				throw new LeChatException(context, R.string.ex_response_illegal);
			} 
		} 
		return messageCount;
	}
	
	@Override
	public void setMessagesRead(String userId, String chatUserId, Context context)
			throws HttpException, LeChatException {
		initBeans(context);
		// The empty params map is passed through formatUrl, and the reply is ignored; success
		// means only that no exception was thrown.
		String url = httpUtils.getHost()+"xiaoxun/services/lexin/pm/"+userId+"/conversation/"+chatUserId+"/readed";
		HashMap<String,Object> params = new HashMap<String,Object>();
		url = httpUtils.formatUrl(url, params);
		httpUtils.httpGetForString(context,url);
	}
	
	@Override
	public void deleteConversation(String userId, String chatUserId,
			Context context) throws HttpException, LeChatException {
		initBeans(context);
		// The reply is ignored; a failure shows up only as an exception from httpGetForString.
		String url = httpUtils.getHost()+"xiaoxun/services/lexin/pm/"+userId+"/removeSession/"+chatUserId;
		httpUtils.httpGetForString(context,url);
	}

	
	/**
	 * 删除某个会话
	 * @param forumId 会话ID
	 * @param fieldid
	 * @param userId 用户Id
	 * @param context
	 */
	@Override
	public void deleteConversation(String forumId, String fieldid, String userId,
			Context context) throws HttpException, LeChatException {
		initBeans(context);
		// fieldid is appended as the fieldId query value directly, without going through
		// formatUrl.
		String url = httpUtils.getHost()+"xiaoxun/services/lexin/pm/"+userId+"/removeSession/"+forumId+"?fieldId="+fieldid;
		httpUtils.httpGetForString(context,url);
	}
	
	
}
