/*
 * Supplies storage for sending: a blocking send queue, plus completed and pending message lists.
 */
package cn.teldebex.xiaoxin.chat;

import java.util.List;
import java.util.concurrent.BlockingQueue;

public interface MessageProvider<T> {
	BlockingQueue<T> getSendMsgQueue();
	List<T> getCompletedSendMsgs();
	List<T> getSendMsgList();
}
