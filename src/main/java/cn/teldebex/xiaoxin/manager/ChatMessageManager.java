/*
 * Queues chat message items and sends them one at a time from a background thread that checks the
 * queue once a second. Callers append items with the public sendChatMessage. The thread walks the
 * list with currentIndex, sends items whose send state is 0 through the chat service, and moves
 * past items that are complete or have failed. After each send attempt the listener gets a
 * completion callback, and it gets a state-change callback on every poll that finds items. The
 * singleton keeps the service and context from the first getInstance call. destroy interrupts the
 * thread and clears the singleton.
 */
package cn.teldebex.xiaoxin.manager;

import android.content.Context;

import cn.teldebex.chat.core.entity.ChatMessage;
import cn.teldebex.chat.core.service.ChatMessageService;
import cn.teldebex.xiaoxin.manager.dto.ChatMessageDTO;
import cn.teldebex.xiaoxin.model.ChatMessageItem;

import com.cysano.foxutils.data.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChatMessageManager {
	public static final String TAG = "Le-ChatMessageManager";
	private static final int MESSAGE_INTERVAL = 1000;
	private List<ChatMessageItem> chatMessageItems;
	ChatMessageService chatMessageService;
	private OnChatMessageSendListener onChatMessageSendListener;
	private static ChatMessageManager chatMessageManager;
	private int currentIndex;
	private String userId;
	private MessageSendThread messageSendThread;
	private ChatMessageItem currentChatMessageItem;
	private Context context;

	private ChatMessageManager() {
		// The list is synchronized because callers add items from their own threads while the send
		// thread reads them.
		chatMessageItems = Collections.synchronizedList(new ArrayList<ChatMessageItem>());
		currentIndex = 0;
		if (!CollectionUtils.isEmpty(chatMessageItems)) {
			currentChatMessageItem = chatMessageItems.get(0);
		}
		messageSendThread = new MessageSendThread();
		messageSendThread.start();
	}

	/**
	 * Only the first call's service and context are stored; later arguments are ignored while the
	 * instance exists.
	 */
	public static ChatMessageManager getInstance(ChatMessageService chatMessageService, Context context) {
		if (chatMessageManager == null) {
			chatMessageManager = new ChatMessageManager();
			chatMessageManager.chatMessageService = chatMessageService;
			chatMessageManager.context = context;
		}
		return chatMessageManager;
	}

	public void sendChatMessage(String userId, ChatMessageItem chatMessageItem) {
		// userId is a single shared field, so a queued item is sent with whatever user id was
		// passed most recently by the time the send thread reaches it.
		this.userId = userId;
		chatMessageItems.add(chatMessageItem);
	}

	/**
	 * On success the item takes the server id from the DTO, state 1 and complete = true. On any
	 * exception it gets state -1 and stays incomplete, so the loop treats it as failed and skips
	 * it. The finally block reports both outcomes.
	 */
	private void sendChatMessage() {
		ChatMessage chatMessage = currentChatMessageItem.toChatMessage();
		try {
			ChatMessageDTO chatMesssageDTO = chatMessageService.sendChatMessage(userId, chatMessage, context);
			currentChatMessageItem.setId(chatMesssageDTO.getId());
			currentChatMessageItem.setSendState(1);
			currentChatMessageItem.setSendComplete(true);
		} catch (Exception e) {
			currentChatMessageItem.setSendState(-1);
			e.printStackTrace();
		} finally {
			if (onChatMessageSendListener != null) {
				onChatMessageSendListener.onChatMessageSendComplete(currentChatMessageItem);
			}
		}
	}

	/**
	 * Example: with 3 items, index 1 gives true and index 2 gives false, so the index never runs
	 * past the last item.
	 */
	private boolean hasNext() {
		return currentIndex < chatMessageItems.size() - 1;
	}

	class MessageSendThread extends Thread {

		@Override
		public void run() {
			try {
				while (true) {
					if (chatMessageItems.size() > 0) {
						// currentIndex stays on the last item when nothing follows it, so that
						// item is read again each second until a newly added item lets the index
						// advance.
						currentChatMessageItem = chatMessageItems.get(currentIndex);
						if (!currentChatMessageItem.isSendComplete()) {

							// State 0 means not yet attempted; any other state on an incomplete
							// item, such as -1 after a failure, is skipped and never retried.
							switch (currentChatMessageItem.getSendState()) {
							case 0:
								sendChatMessage();
								break;
							default:
								// Msg send failed.
								if (hasNext()) {
									currentIndex++;
								}
								break;
							}
						} else {
							if (hasNext()) {
								currentIndex++;
							}
						}
						// This fires on every poll that finds items, even when the state has not
						// changed since the last poll.
						if (onChatMessageSendListener != null) {
							onChatMessageSendListener.onChatMessageSendStateChange(currentChatMessageItem,
									currentChatMessageItem.getSendState());
						}
					}
					// An interrupt during this sleep throws out of the loop, which is how destroy
					// stops the thread.
					Thread.sleep(MESSAGE_INTERVAL);
				}
			} catch (InterruptedException e) {
				
				e.printStackTrace();
			}
		}

	}

	public void setOnChatMessageSendListener(OnChatMessageSendListener onChatMessageSendListener) {
		this.onChatMessageSendListener = onChatMessageSendListener;
	}

	public interface OnChatMessageSendListener {
		void onChatMessageSendComplete(ChatMessageItem chatMessageInfo);

		void onChatMessageSendStateChange(ChatMessageItem chatMessageInfo, int sendState);
	}

	/**
	 * After this, the next getInstance builds a new manager with a new thread; the thread
	 * reference is cleared only if the thread was still alive.
	 */
	public void destroy() {
		if (messageSendThread.isAlive()) {
			messageSendThread.interrupt();
			messageSendThread = null;
		}
		if (chatMessageManager != null) {
			chatMessageManager = null;
		}
	}
}
