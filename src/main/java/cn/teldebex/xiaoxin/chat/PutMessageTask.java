/*
 * Moves messages from the manager's pending list into its send queue. The add methods append under
 * this object's lock and wake run. run waits while the list is empty, then puts every item into
 * the queue and clears the list.
 */
package cn.teldebex.xiaoxin.chat;

import android.util.Log;

import cn.teldebex.xiaoxin.service.xmpp.XmppMsg;

import java.util.List;

public class PutMessageTask implements Runnable {
	private static final String TAG = "PutMessageTask";
	
	private MessageManager<XmppMsg> manager;
	private List<XmppMsg> sendList;
	
	public PutMessageTask(MessageManager<XmppMsg> manager){
		this.manager = manager;
		sendList = manager.getSendMsgList();
	}
	
	public synchronized void addMessageItem(XmppMsg item){
		sendList.add(item);
		notifyAll();
	}
	
	public synchronized void addMessageItems(List<XmppMsg> items){
		sendList.addAll(items);
		notifyAll();
	}
	
	@Override
	public void run() {
		
		try {
			while(!Thread.interrupted()){
				synchronized(this){
					// If the wait ends with the list still empty, the loop below does nothing and
					// the outer loop checks again.
					if(sendList.size() == 0){
						wait();
					}
					for(XmppMsg item : sendList){
						// The lock is held during put, so the add methods block until the transfer
						// finishes.
						manager.getSendMsgQueue().put(item);
					}
					sendList.clear();
				}
			}
		} catch (InterruptedException e) {
			// An interrupt during wait or put ends the task; items not yet transferred stay in the
			// list.
			Log.d(TAG, "PutMessageTask is interrupted");
		}
	}

}
