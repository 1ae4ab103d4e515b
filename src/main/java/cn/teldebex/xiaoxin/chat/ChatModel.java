/*
 * Sends chat messages over XMPP on a shared thread pool and reports failures by broadcast.
 * sendMessage stores media messages, starts XmppChatService when not logged in, builds the body
 * through ServiceBuilder and queues a SendTask whose attempt count and sleep depend on network
 * availability. The SendTask sends once, then repeatedly sleeps and reads the message's stored
 * status by id. A settled status ends the loop, while INVALID_SYS triggers a resend until attempts
 * run out. Every failure path goes through sendFail, which writes status 1 to the database and
 * broadcasts SEND_MESSAGE_FAIL with the id.
 */
package cn.teldebex.xiaoxin.chat;

import android.content.Context;
import android.content.Intent;

import cn.teldebex.xiaoxin.entity.ServiceBuilder;
import cn.teldebex.xiaoxin.service.xmpp.XmppChatService;
import cn.teldebex.xiaoxin.service.xmpp.XmppConnectTool;
import cn.teldebex.xiaoxin.service.xmpp.XmppDbTool;
import cn.teldebex.xiaoxin.service.xmpp.XmppMsg;
import cn.teldebex.xiaoxin.utils.FixedThreadPool;
import cn.teldebex.xiaoxin.utils.NetWorkUtils;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;

/**
 * 聊天消息发送接收功能类
 * 
 */
public class ChatModel {
	/**
	 * 接收新消息的广播action
	 */
	public final static String MESSAGE_NOTIFIY = "cn.teldebex.xiaoxin.xm.newMessage";

	/**
	 * 发送消息成功的广播action
	 */
	public final static String SEND_MESSAGE_SUCCESS = "cn.teldebex.xiaoxin.xm.send.success";

	/**
	 * 发送消息失败的广播action
	 */
	public final static String SEND_MESSAGE_FAIL = "cn.teldebex.xiaoxin.xm.send.fail";

	/**
	 * 接收的消息
	 */
	public static final int RECEIVE_TYPE = 0;

	/**
	 * 发送的消息
	 */
	public static final int SEND_TYPE = 1;

	/**
	 * 系统消息
	 */
	public static final int SYSTEM_TYPE = 2;

	/**
	 * 无效消息的id
	 */
	public static final int INVALID_SYS = -1;

	/**
	 * 普通文字类型
	 * 
	 */
	public final static int TYPE_RICH_TEXT = 0;

	/**
	 * 图片类型
	 * 
	 */
	public final static int TYPE_PICTURE = 1;

	public final static int TYPE_VOICE = 2;

	public final static int TYPE_FILE = 3;

	/**
	 * TYPE_TEXT shares the value 0 with TYPE_RICH_TEXT, and sendMessage treats any type other than
	 * 0 as media.
	 */
	public final static int TYPE_TEXT = 0;

	

	public final static int TYPE_FRIEND_NEWS = 8;

	private ServiceBuilder builder;

	private Context mContext;

	private XmppDbTool dbProxy;

	private XmppConnectTool connectProxy;

	/**
	 * 追求可靠消息的发送，消息发送最大尝试次数
	 */
	private final int MAX_SEND_TIMES = 4;

	/**
	 * 追求快速消息发送，消息发送最大尝试次数
	 */
	private final int MIN_SEND_TIMES = 1;

	/**
	 * 追求可靠消息的发送，消息发送休眠时间
	 */
	private final long MAX_SLEEP_TIMES = 20 * 1000;

	/**
	 * 追求快速的消息发送，消息发送休眠时间
	 */
	private final long MIN_SLEEP_TIMES = 10 * 1000;

	/**
	 * Cached by getChat; each SendTask keeps the Chat it was built with, so replacing this field
	 * later does not affect tasks already queued.
	 */
	private Chat newChat;

	public ChatModel(Context context) {
		mContext = context;
		dbProxy = XmppDbTool.getInstance(context);
		connectProxy = XmppConnectTool.getInstance(context);
		builder = new ServiceBuilder();
	}

	/**
	 * 发消息对象
	 * 
	 * @param fid
	 *            发消息对象的用户名 如：xxx@xiaoxin
	 */
	private Chat getChat(String fid) {
		// The Chat is created on the first call that finds a ChatManager and is reused afterwards
		// while fid stays the same; a different fid gets a new Chat.
		if (newChat == null || !newChat.getParticipant().equals(fid)) {
			ChatManager chatManager = XmppConnectTool.getInstance(mContext)
					.getChatManager();
			// Without a ChatManager, newChat keeps its previous value, which is null before any
			// chat has been created; trySend then returns without sending.
			if (chatManager != null) {
				newChat = chatManager.createChat(fid, null);
			}
		}
		return newChat;
	}

	/**
	 * 发送消息任务对象
	 * 
	 * @param xMsg
	 *            消息实体
	 * @param fid
	 *            对方的id
	 * @param sendType
	 *            消息发送类型 0：普通消息发送 1：失败重新发送
	 */
	public void sendMessage(XmppMsg xMsg, String fid, int sendType) {
		// Non-text messages are written through updateMediaMessage before any send attempt.
		if (xMsg.getType() != TYPE_TEXT) {
			 dbProxy.updateMediaMessage(xMsg);
		}
		// The service start is not awaited, so getChat below may still return null; the first
		// trySend is then a no-op and the polling loop decides the outcome.
		if (!connectProxy.isXmppLogin()) {
			mContext.startService(new Intent(mContext, XmppChatService.class));

		}
		String msg = builder.buildMessage(xMsg);
		SendTask sendTask = null;
		// With network, 4 attempts at 20 s give up to 4 × 20 = 80 s before failure. Without
		// network, after one 10 s sleep sendtimes reaches 1 == MIN_SEND_TIMES and the message
		// fails unless its status was already settled.
		if (NetWorkUtils.hasNet(mContext)) {
			// 有网络的情况下消息会采取4次尝试发送方案
			sendTask = new SendTask(getChat(fid), xMsg.getUuid(), msg,
					sendType, MAX_SEND_TIMES, MAX_SLEEP_TIMES);
		} else {
			// 无网络的情况下消息会采取1次尝试发送方案
			sendTask = new SendTask(getChat(fid), xMsg.getUuid(), msg,
					sendType, MIN_SEND_TIMES, MIN_SLEEP_TIMES);
		}
		FixedThreadPool.getExecutorTask().execute(sendTask);
	}

	/**
	 * 发送消息失败
	 * 
	 * @param Id
	 *            消息id
	 */
	private void sendFail(String Id) {
		// Status 1 is the failure value that SendTask also checks when polling.
		dbProxy.updateSendMessageStatus(Id, null, 1);
		sendMessageStatusBroadcast(Id, SEND_MESSAGE_FAIL);
	}

	/**
	 * 发送消息状态广播通知
	 * 
	 * @param id
	 *            消息id值
	 * @param action
	 *            广播类型
	 */
	private void sendMessageStatusBroadcast(String id, String action) {
		Intent intent = new Intent(action);
		// Receivers read the message id from the "uuid" extra.
		intent.putExtra("uuid", id);
		mContext.sendBroadcast(intent);
	}


	/**
	 * 尝试发送一条消息
	 * 
	 * @param chat
	 *            xmpp框架对象
	 * @param message
	 *            消息内容
	 * @param Id
	 *            消息id
	 * @param type
	 *            消息发送类型 0：普通消息发送 1：失败重新发送
	 * @throws XMPPException
	 * @throws IllegalStateException
	 * @throws NullPointerException
	 */
	private void trySend(Chat chat, String message, String Id, int type)
			throws XMPPException, IllegalStateException, NullPointerException {
		// A null chat is skipped silently; SendTask's loop later marks the message failed.
		if (chat == null)
			return;

		Message packet = new Message();
		packet.setBody(message);
		packet.setProperty("id", Id);
		// Only SEND_TYPE (1, a resend) goes out with type 1; any other value, including 0, is sent
		// as 0.
		if (SEND_TYPE == type) {
			packet.setProperty("type", type);
		} else {
			packet.setProperty("type", 0);
		}
		chat.sendMessage(packet);
		 
	}

	/**
	 * Runs one message's send-and-poll cycle on a pool thread, holding the message's text only for
	 * the first send; resends read the text from the database.
	 */
	private class SendTask implements Runnable {
		private Chat chat;
		private String message;
		private String Id;
		private int type;
		private long sleepTimes;
		private long maxSendTimes;

		/**
		 * @param chat
		 *            xmpp框架消息发送对象
		 * @param id
		 *            消息id
		 * @param message
		 *            消息内容
		 * @param type
		 *            消息发送类型
		 * @param maxSendTimes
		 *            消息发送尝试的最大次数
		 * @param sleepTimes
		 *            每次尝试发送消息线程休眠的时间
		 */
		public SendTask(Chat chat, String id, String message, int type,
				long maxSendTimes, long sleepTimes) {
			Id = id;
			this.chat = chat;
			this.message = message;
			this.type = type;
			this.maxSendTimes = maxSendTimes;
			this.sleepTimes = sleepTimes;
		}

		@Override
		public void run() {
			// Counts polls that found INVALID_SYS. With maxSendTimes 4 the message is sent at most
			// 4 times (initial plus 3 resends) before the fourth such poll fails it.
			int sendtimes = 0;
			try {
				trySend(chat, message, Id, type);
				while (true) {
					Thread.sleep(sleepTimes);
					// Any status other than INVALID_SYS ends the loop; a value of 1 also triggers
					// the failure broadcast.
					int key = dbProxy.selectMessageSendStatus(Id);
					if (INVALID_SYS != key) {
						if (1 == key) {
							sendFail(Id);
						}
						break;
					} else {
						sendtimes++;
						if (maxSendTimes == sendtimes) {
							sendFail(Id);
							break;
						} else {
							if (null != chat
									&& XmppConnectTool.getInstance(mContext).isXmppLogin()) {

								// Resends are always tagged type 0, whatever type the first send
								// used.
								type = 0;
								try {
									// If selectOneMessage returns null, the resulting
									// NullPointerException reaches the outer catch and the message
									// is failed.
									trySend(
											chat,
											dbProxy.selectOneMessage(Id)
													.getMessage(), Id, type);
								} catch (XMPPException e) {
									e.printStackTrace();
									sendFail(Id);
									break;
								}
							} else {
								sendFail(Id);
								break;
							}
						}
					}
				}
			} catch (InterruptedException ied) {
				ied.printStackTrace();
				// 消息发送任务对象在休眠的时候被打断的情况处理，将消息状态置为发送失败
				sendFail(Id);
			} catch (XMPPException | IllegalStateException
					| NullPointerException e) {
				// These exceptions can come from the first send or from a resend, and they end the
				// task with a failure.
				sendFail(Id);
			}
		}

	}
}
