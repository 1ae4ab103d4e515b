/*
 * Moves chat messages between the app, a local FoxDB session and the server's "lexin" pm and
 * resource endpoints. Network methods call initBeans to get an HttpUtils from beans.xml and build
 * URLs by appending paths to httpUtils.getHost(). They then convert JSON replies into
 * ChatMessageDTO lists, mapped to ChatMessage with toChatMessage. Local methods call initDB and
 * use the session field, wrapping reads and batch saves in a transaction. JSON parse failures are
 * printed and produce null or an unchanged pager. Missing local files raise FileNotFoundException
 * before any request is sent.
 */
package cn.teldebex.xiaoxin.manager.chat;

import android.content.Context;

import cn.dorrolor.foxioc.bean.BeanFactory;
import cn.dorrolor.foxioc.xmlbeanfactory.XmlBeanFactory;
import cn.teldebex.chat.core.entity.ChatMessage;
import cn.teldebex.chat.core.entity.Contact;
import cn.teldebex.chat.core.entity.Conversation;
import cn.teldebex.chat.core.service.ChatMessageService;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.chat.ChatModel;
import cn.teldebex.xiaoxin.entity.XmppDto;
import cn.teldebex.xiaoxin.manager.dto.ChatMessageDTO;
import cn.teldebex.xiaoxin.service.xmpp.XmppMsg;

import com.cysano.foxdb.core.FoxDB;
import com.cysano.foxdb.core.Session;
import com.cysano.foxdb.core.Transaction;
import com.cysano.foxdb.engine.Pager;
import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.model.FoxAudio;
import com.cysano.foxutils.model.FoxBitmap;
import com.cysano.foxutils.tool.HttpUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatMessageServiceImpl implements ChatMessageService {

	public static final String TAG = "LeChat-ChatMessageServiceImpl";

	private FoxDB db;
	private BeanFactory beanFactory;
	private Session session;
	private HttpUtils httpUtils;

	private void initDB(Context context) {

	}

	/**
	 * Creates the factory and httpUtils together on the first call per instance; the context
	 * passed to later calls is ignored.
	 */
	private void initBeans(Context context) {
		if (beanFactory == null) {
			beanFactory = new XmlBeanFactory("beans.xml",
					context);
			httpUtils = (HttpUtils) beanFactory.getBean("httpUtils");
		}
	}

	/**
	 * Reads all stored messages of one conversation, then resolves each message's contact and
	 * conversation relations with findObjectFrom before returning the list.
	 */
	@Override
	public List<ChatMessage> loadChatMessages(Context context,
			String conversationId) {
		initDB(context);
		Transaction tx = session.beginTransaction();
		try {
			List<ChatMessage> cmList = session.list("conversation_id = ?",
					new Object[] { conversationId }, ChatMessage.class);
			// A null or empty result skips the relation lookups and is returned as is.
			if (!CollectionUtils.isEmpty(cmList)) {
				for (ChatMessage tempChatMessage : cmList) {
					Contact tempContact = session.findObjectFrom(
							tempChatMessage, "contact", Contact.class);
					tempChatMessage.setContact(tempContact);

					Conversation conversation = session.findObjectFrom(
							tempChatMessage, "conversation",
							Conversation.class);
					tempChatMessage.setConversation(conversation);
				}
			}

			tx.commit();
			return cmList;
		} finally {
			// Runs on every exit, both after commit and when list or findObjectFrom throws.
			tx.rollback();
		}

	}

	/**
	 * Posts one message for hostId to the server and returns the reply parsed as a ChatMessageDTO,
	 * or null when the reply is not usable JSON.
	 */
	@Override
	public ChatMessageDTO sendChatMessage(String hostId,
			ChatMessage chatMessage, Context context) throws HttpException,
			FileNotFoundException {
		initBeans(context);
		// Embeds the sender id and the recipient contact id in the path, so
		// chatMessage.getContact() and getConversation() must be non-null.
		final String url = httpUtils.getHost() + "xiaoxun/services/lexin/pm/" + hostId
				+ "/send/" + chatMessage.getContact().getId();
		
		final Map<String, Object> parameters = new HashMap<String, Object>();
		Map<String, File> uploadFiles = null;
		
		final Conversation conversation = chatMessage.getConversation();
		// type 1: group conversation
		if(1==conversation.getType())
			parameters.put("fieldId", conversation.getId());
		
		// This Gson reads only fields marked @Expose when parsing the FoxAudio and FoxBitmap
		// attachment JSON.
		final GsonBuilder gsonb = new GsonBuilder()
				.excludeFieldsWithoutExposeAnnotation();
		final Gson gson = gsonb.create();
		FoxAudio foxAudio = null;
		FoxBitmap foxBitmap = null;
		// Classify 0 and 1 send the text as "msg", while 2 and 3 attach a file. Any other value
		// posts only the optional fieldId, with uploadFiles left null.
		switch (chatMessage.getMessageClassify()) {
		case 0:
		case 1:
			// text or emoji
			parameters.put("msg", chatMessage.getWords());
			break;

		case 2:
			// voice
			uploadFiles = new HashMap<String, File>();
			try {
				foxAudio = gson.fromJson(chatMessage.getAttachmentJson(),
						FoxAudio.class);
				// A null or empty attachment string makes fromJson return null, so the post goes
				// out with an empty upload map and no duration.
				if (foxAudio != null) {
					final File file = new File(foxAudio.getUri());
					// A missing file aborts the send with FileNotFoundException. A
					// JsonSyntaxException, by contrast, is only printed and the post still goes
					// out.
					if (!file.exists()) {
						throw new FileNotFoundException(
								context.getString(R.string.ex_file_not_found));
					}
					// Files are keyed by their own path.
					uploadFiles.put(foxAudio.getUri(), file);
					parameters.put("duration", foxAudio.getLength());
				}
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}

			break;
		case 3:
			// picture
			uploadFiles = new HashMap<String, File>();
			try {
				foxBitmap = gson.fromJson(chatMessage.get_attachmentJson(),
						FoxBitmap.class);
				if (foxBitmap != null) {
					final File file = new File(foxBitmap.getUri());
					if (!file.exists()) {
						throw new FileNotFoundException(
								context.getString(R.string.ex_file_not_found));
					}
					uploadFiles.put(foxBitmap.getUri(), file);
				}
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}

			break;
		default:
			break;
		}

		// uploadFiles is null for text and emoji messages and a map for voice and picture
		// messages.
		final String chatMessageJson = httpUtils.httpPostForString(context, url,
				parameters, uploadFiles);

		try {
			if (StringUtils.isJson(chatMessageJson)) {

				return new Gson().fromJson(chatMessageJson, ChatMessageDTO.class);
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void addChatMessage(ChatMessage chatMessage, Context context) {
		// Saves directly, with no transaction, unlike addChatMessages.
		initDB(context);
		session.save(chatMessage);
	}

	@Override
	public void addChatMessages(List<ChatMessage> messages, Context context) {
		// Saves the whole list inside one transaction; messages must be non-null, and an empty
		// list commits without saving anything.
		initDB(context);
		Transaction tx = session.beginTransaction();
		try {
			for (ChatMessage tempChatMessage : messages) {
				session.save(tempChatMessage);
			}
			tx.commit();
		} finally {
			tx.rollback();
		}
	}

	/**
	 * Fetches one page of the conversation between contact and conversation.getContact() and
	 * places it in the pager. For example, page 2 with 20 records per page adds
	 * "?page=2&limit=20".
	 */
	@Override
	public void loadChatMessages(Contact contact, Conversation conversation,
			Pager<ChatMessage> pager, Context context) throws HttpException {

		initBeans(context);
		final String url = httpUtils.getHost()
				+ "xiaoxun/services/lexin/pm/" + contact.getId() + "/conversation/"
				+ conversation.getContact().getId() + "?page="
				+ pager.getCurrentPage() + "&limit="
				+ pager.getRecordsNumber();

		
		final String result = httpUtils.httpGetForString(context, url);
		
		List<ChatMessage> messageList = new ArrayList<ChatMessage>();
		if(StringUtils.isJson(result)){
			final Gson gson=new Gson();
			try {
				List<ChatMessageDTO> chatMessageDTOList= gson.fromJson(result, new TypeToken<List<ChatMessageDTO>>() {}.getType());
				if(!CollectionUtils.isEmpty(chatMessageDTOList)){
					for(ChatMessageDTO temp:chatMessageDTOList){
						// Each DTO is converted with host + "xiaoxun/" as its base address,
						// together with the caller's conversation and contact.
						messageList.add(temp.toChatMessage(httpUtils.getHost() + "xiaoxun/", conversation, contact));
					}
				}
				// Set even when the parsed list is empty, so an empty array clears the page. A
				// non-JSON reply or a parse error leaves the pager untouched.
				pager.setContent(messageList);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			} 
		}
	}

	/**
	 * Fetches at most ten messages from page 1. The result is an empty list when the reply holds
	 * none and null when the reply is not usable JSON, so callers must tell those two cases apart.
	 */
	@Override
	public List<ChatMessage> receiveChatMessages(Contact contact,
			Conversation conversation, String lastMessageId, Context context) throws HttpException {
		initBeans(context);
		final String url = httpUtils.getHost()
				+ "xiaoxun/services/lexin/pm/" + contact.getId() + "/conversation/"
				+ conversation.getContact().getId() 
				+"?page=1&limit=10";
				
		final StringBuilder sb=new StringBuilder();
		sb.append(url);
		// A non-empty lastMessageId is passed through unchanged. For example, "42" yields
		// "...?page=1&limit=10&minIdNotIncludeSelf=42".
		if(!StringUtils.isEmpty(lastMessageId)){
			sb.append("&minIdNotIncludeSelf="+lastMessageId);
		}
		final String result = httpUtils.httpGetForString(context, sb.toString());
		List<ChatMessage> messageList = new ArrayList<ChatMessage>();
		if(StringUtils.isJson(result)){
			final Gson gson=new Gson();
			try {
				List<ChatMessageDTO> chatMessageDTOList= gson.fromJson(result, new TypeToken<List<ChatMessageDTO>>() {}.getType());
				if(!CollectionUtils.isEmpty(chatMessageDTOList)){
					for(ChatMessageDTO temp:chatMessageDTOList){
						messageList.add(temp.toChatMessage(httpUtils.getHost() + "xiaoxun/", conversation, contact));
					}
				}
				return messageList;
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Unlike the one-to-one loader, this puts uid in the path and sends fieldId = conversation id
	 * and limit, with no page parameter, so pager.getCurrentPage() is not used. contact is still
	 * passed to toChatMessage.
	 */
	@Override
	public void loadChatForumMessages(Contact contact, String uid,
			Conversation conversation, Pager<ChatMessage> pager,
			Context context) throws HttpException {
		
		initBeans(context);
		final String url = httpUtils.getHost()
				+ "xiaoxun/services/lexin/pm/" + uid + "/conversation/"
				+ conversation.getContact().getId() + "?fieldId="+conversation.getId()+"&limit="
				+ pager.getRecordsNumber();

		
		final String result = httpUtils.httpGetForString(context, url);
		
		List<ChatMessage> messageList = new ArrayList<ChatMessage>();
		if(StringUtils.isJson(result)){
			final Gson gson=new Gson();
			try {
				List<ChatMessageDTO> chatMessageDTOList= gson.fromJson(result, new TypeToken<List<ChatMessageDTO>>() {}.getType());
				if(!CollectionUtils.isEmpty(chatMessageDTOList)){
					for(ChatMessageDTO temp:chatMessageDTOList){
						messageList.add(temp.toChatMessage(httpUtils.getHost() + "xiaoxun/", conversation, contact));
					}
				}
				pager.setContent(messageList);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			} 
		}
		
	}

	/**
	 * Sends a GET to the remove path and ignores the reply. An HttpException is printed and not
	 * rethrown, so the caller gets no signal that the call failed.
	 */
	@Override
	public void removeChatMessages(String contactId, String conversationId,
			Context context) {
		initBeans(context);

		final String url = httpUtils.getHost()
				+ "xiaoxun/services/lexin/pm/" + contactId + "/remove/"
				+ conversationId;
		
		try {
			httpUtils.httpGetForString(context, url);
		} catch (HttpException e) {
			e.printStackTrace();
		}
		
		
	}

	@Override
	public XmppDto uploadAttachment(XmppMsg xMsg, Context context)
			throws HttpException, FileNotFoundException {

		initBeans(context);
		Map<String, File> uploadFiles = null;

		// The uploader's id comes from the AppContext singleton, not from xMsg.
		final String hostId = AppContext.getInstance().getHost().getId();
		final String url = httpUtils.getHost()
				+ "xiaoxun/services/lexin/resource/user/" + hostId+"/upload";
		uploadFiles = new HashMap<String, File>();
		final Map<String, Object> parameters = new HashMap<String, Object>();
		// Only picture and voice types attach a file, and only voice sends a duration. Any other
		// type posts an empty parameter map and an empty upload map.
		switch (xMsg.getMessageType()) {
		case ChatModel.TYPE_PICTURE:
			// picture
			String picPath = xMsg.getLocalPath();
			File picFile = new File(picPath);
			if (!picFile.exists()) {
				throw new FileNotFoundException(
						context.getString(R.string.ex_file_not_found));
			}

			uploadFiles.put(picPath, picFile);

			break;
		case ChatModel.TYPE_VOICE:
			// audio
			String voicePath = xMsg.getLocalPath();
			File voiceFile = new File(voicePath);
			if (!voiceFile.exists()) {
				throw new FileNotFoundException(
						context.getString(R.string.ex_file_not_found));
			}

			uploadFiles.put(voicePath, voiceFile);
			parameters.put("duration", xMsg.getLength());

			break;
		}

		final String result = httpUtils.httpPostForString(context, url, parameters,
				uploadFiles);
		final Gson gson=new Gson();
		// The reply is parsed without an isJson check, so malformed JSON throws
		// JsonSyntaxException to the caller, and a null reply returns null.
		return gson.fromJson(result, XmppDto.class);
	}

}
