/*
 * Holds one unbounded LinkedBlockingQueue and two ArrayLists, created once per instance. Each
 * getter returns the live object, so every caller shares and mutates the same storage.
 */
package cn.teldebex.xiaoxin.chat;

import cn.teldebex.xiaoxin.service.xmpp.XmppMsg;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class MessageProviderImpl implements MessageProvider<XmppMsg> {

	private BlockingQueue<XmppMsg> mQueue;
	private List<XmppMsg> completeList;
	/**
	 * This ArrayList is not thread-safe by itself; PutMessageTask guards it with its own monitor.
	 */
	private List<XmppMsg> sendList;
	
	public MessageProviderImpl(){
		mQueue = new LinkedBlockingQueue<XmppMsg>();
		completeList = new ArrayList<XmppMsg>();
		sendList = new ArrayList<XmppMsg>();
	}
	
	@Override
	public BlockingQueue<XmppMsg> getSendMsgQueue() {
		return mQueue;
	}

	@Override
	public List<XmppMsg> getCompletedSendMsgs() {
		return completeList;
	}

	@Override
	public List<XmppMsg> getSendMsgList() {
		return sendList;
	}

}
