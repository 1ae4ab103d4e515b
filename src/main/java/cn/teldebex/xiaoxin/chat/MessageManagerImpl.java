/*
 * Hands outgoing messages to ChatService by intent, using the actions "add_message" and
 * "add_messages". Its queue and list getters delegate to the single MessageProviderImpl created in
 * the constructor. Observer registration and notification are synchronized on this instance.
 */
package cn.teldebex.xiaoxin.chat;

import android.content.Context;
import android.content.Intent;

import cn.teldebex.xiaoxin.service.ChatService;
import cn.teldebex.xiaoxin.service.xmpp.XmppMsg;
import cn.teldebex.xiaoxin.utils.upload.OperatingStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

public class MessageManagerImpl implements MessageManager<XmppMsg> {
	private MessageProvider<XmppMsg> provider;
	private List<MessageObserver<XmppMsg>> observers;
	private Context cxt;
	
	public MessageManagerImpl(Context cxt){
		this.provider = new MessageProviderImpl();
		observers = new ArrayList<MessageObserver<XmppMsg>>();
		this.cxt = cxt;
	}
	
	@Override
	public void sendMessage(XmppMsg message) {
		// A null single message is dropped, but sendMessages passes its list along unchecked.
		if(message != null){
			Intent service = new Intent(cxt, ChatService.class);
			service.setAction("add_message");
			service.putExtra("message_item", message);
			cxt.startService(service);
		}
	}

	@Override
	public void sendMessages(ArrayList<XmppMsg> messages) {
		Intent service = new Intent(cxt, ChatService.class);
		service.setAction("add_messages");
		service.putExtra("message_items", messages);
		cxt.startService(service);
	}

	@Override
	public boolean receiveMesage() {
		// Always reports false; this class does no receiving.
		return false;
	}

	@Override
	public BlockingQueue<XmppMsg> getSendMsgQueue() {
		return provider.getSendMsgQueue();
	}

	@Override
	public List<XmppMsg> getCompletedSendMsgs() {
		return provider.getCompletedSendMsgs();
	}

	@Override
	public synchronized void registerMessageObserver(MessageObserver<XmppMsg> observer) {
		// Registering clears the list first, so at most one observer is notified at a time.
		observers.clear();
		observers.add(observer);
	}

	@Override
	public synchronized void deregisterMessageObserver(MessageObserver<XmppMsg> observer) {
		if(observers.contains(observer)){
			observers.remove(observer);
		}
	}

	@Override
	public synchronized void notifyObservers(OperatingStatus status, XmppMsg msg) {
		// Observers run on the caller's thread while this instance's lock is held, so register and
		// deregister wait until every callback returns.
		for(MessageObserver<XmppMsg> observer : observers){
			observer.msgSendCommplted(status, msg);
		}
	}

	@Override
	public MessageProvider<XmppMsg> getMessageProvider() {
		return this.provider;
	}

	@Override
	public List<XmppMsg> getSendMsgList() {
		return provider.getSendMsgList();
	}
	

}
