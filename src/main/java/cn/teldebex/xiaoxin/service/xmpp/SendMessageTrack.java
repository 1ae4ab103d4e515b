/*
 * Sends chat messages on a five-thread pool and follows each one by polling its stored send
 * status. A SendTask sends once, then repeatedly sleeps and reads the status from XmppDbTool;
 * while it reads 1 the task resends the stored body, and at the retry limit, when not logged in,
 * or on an exception it marks the message FAIL and broadcasts a fail action carrying the id as
 * "uuid". Any other status ends the task quietly. sendMessage allows 4 checks 20 s apart;
 * sendHasnoNetMessage allows 1 check after 10 s.
 */
package cn.teldebex.xiaoxin.service.xmpp;

import android.content.Context;
import android.content.Intent;

import cn.teldebex.xiaoxin.service.xmpp.status.MsgSendStatus;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;

public class SendMessageTrack {

	private static SendMessageTrack chatTrack;

	private ExecutorService executorService;

	// 重发的最大次数与每次等待的间隔
	private final int MAX_SEND_TIMES = 4;
	private final int MIN_SEND_TIMES = 1;
	private final long MAX_SLEEP_TIMES = 20000;
	private final long MIN_SLEEP_TIMES = 10000;
	private Context context;
	private XmppDbTool xDB;

	private final int nThreads = 5;

	private SendMessageTrack(Context context) {
		this.context = context;
		xDB = XmppDbTool.getInstance(context);
		executorService = Executors.newFixedThreadPool(nThreads);
	}

	/**
	 * The lock makes creation happen once; the first caller's context is kept for database access
	 * and broadcasts.
	 */
	public static SendMessageTrack getInstance(Context context) {
		synchronized (SendMessageTrack.class) {
			if (chatTrack == null) {
				chatTrack = new SendMessageTrack(context);
			}
		}
		return chatTrack;
	}

	private void sendMessage(final Chat chat, final String message,
			final String id, final int type, long maxSendTimes, long sleepTimes)
			throws XMPPException {
		getExecutorService().execute(
				new SendTask(chat, id, message, type, maxSendTimes, sleepTimes));
	}

	public void sendMessage(final Chat chat, final String message,
			final String id, final int type) throws XMPPException {
		sendMessage(chat, message, id, type, MAX_SEND_TIMES, MAX_SLEEP_TIMES);
	}

	public void sendHasnoNetMessage(final Chat chat, final String message,
			final String id, final int type) throws XMPPException {
		sendMessage(chat, message, id, type, MIN_SEND_TIMES, MIN_SLEEP_TIMES);
	}

	private void sendFail(String Id) {
		// 发送失败，写入数据库
		xDB.updateSendMessageStatus(Id, null, MsgSendStatus.FAIL);
		// 发送失败 提示发送失败
		sendMessageStatusBroadcast(Id, "cn.teldebex.xiaoxin.xm.send.fail");
	}

	private void trySend(Chat chat, String message, String Id, int type)
			throws XMPPException, IllegalStateException, NullPointerException {
		// A null chat sends nothing and throws nothing, so the task still goes on polling the
		// status.
		if (chat != null) {
			Message packet = new Message();
			packet.setBody(message);
			packet.setProperty("id", Id);
			// Type 1 is kept, any other value is sent as 0; resends always pass type 0.
			if (1 == type) {
				packet.setProperty("type", type);
			} else {
				packet.setProperty("type", 0);
			}
			chat.sendMessage(packet);
		}
	}

	public ExecutorService getExecutorService() {
		if (executorService == null) {
			executorService = Executors.newFixedThreadPool(nThreads);
		}
		return executorService;
	}

	private class SendTask implements Runnable {
		private Chat chat;
		private String message;
		private String Id;
		private int type;
		private long maxSendTimes;
		private long sleepTimes;

		public SendTask(Chat chat, String Id, String message, int type,
				long maxSendTimes, long sleepTimes) {
			this.Id = Id;
			this.chat = chat;
			this.message = message;
			this.type = type;
			this.maxSendTimes = maxSendTimes;
			this.sleepTimes = sleepTimes;
		}

		@Override
		public void run() {
			try {
				// 第一次发送
				trySend(chat, message, Id, type);
				int sendtimes = 0;
				while (true) {
					Thread.sleep(sleepTimes);
					// A status of 1 keeps the task waiting and counts one check.
					int sendStatus = xDB.selectMessageSendStatus(Id);
					if (1 == sendStatus) {
						sendtimes++;
					} else {
						if (1 == sendStatus) {
							// 发送失败 提示发送失败
							sendFail(Id);
						}
						return;
					}
					// With the normal limits: first send, then after 20 s sendtimes becomes 1 and
					// a resend follows, likewise at 2 and 3; at the fourth check it equals 4 and
					// the message fails, so 4 sends and about 80 s in all. With the no-network
					// limits the first check after 10 s already reaches 1 and fails without
					// resending.
					if (maxSendTimes == sendtimes) {
						// 发送失败 提示发送失败
						sendFail(Id);
						return;
					} else {
						if (chat != null && XmppConnectTool
								.getInstance(context).isXmppLogin()) {
							try {
								// 继续发送
								XmppMsg xMsg = xDB.selectOneMessage(Id);
								trySend(chat, xMsg.getMessage(), Id, 0);
							} catch (XMPPException e) {
								e.printStackTrace();
								// 发送失败 提示发送失败
								sendFail(Id);
								return;
							}
						} else {
							// 发送失败 提示发送失败
							sendFail(Id);
							return;
						}
					}
				}
			} catch (InterruptedException e) {
				// 线程被中断时也按发送失败处理
				e.printStackTrace();
				// 发送失败 提示发送失败
				sendFail(Id);
			} catch (XMPPException e1) {
				// 发送失败 提示发送失败
				sendFail(Id);
			} catch (IllegalStateException IllegalState) {
				// 发送失败 提示发送失败
				sendFail(Id);
			} catch (NullPointerException e2) {
				// 发送失败 提示发送失败
				sendFail(Id);
			}
		}
	}

	// 显示状态广播提醒
	private void sendMessageStatusBroadcast(String id, String action) {
		// The message id travels as the "uuid" extra so receivers can match the broadcast to a
		// message.
		Intent intent = new Intent(action);
		intent.putExtra("uuid", id);
		context.sendBroadcast(intent);
	}
}
