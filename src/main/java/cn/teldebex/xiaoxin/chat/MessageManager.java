/*
 * Contract for queuing outgoing messages, exposing the provider's send queue and lists, and
 * notifying registered observers of each message's send outcome.
 */
package cn.teldebex.xiaoxin.chat;

import cn.teldebex.xiaoxin.utils.upload.OperatingStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

public interface MessageManager<T> {
	void sendMessage(T message);
	void sendMessages(ArrayList<T> messages);
	boolean receiveMesage();
	BlockingQueue<T> getSendMsgQueue();
	List<T> getCompletedSendMsgs();
	void registerMessageObserver(MessageObserver<T> observer);
	void deregisterMessageObserver(MessageObserver<T> observer);
	void notifyObservers(OperatingStatus status, T msg);
	MessageProvider getMessageProvider();
	List<T> getSendMsgList();
}
