/*
 * Consumes the manager's send queue on its own thread until interrupted. Each message's attachment
 * is uploaded through ChatMessageServiceImpl. On success the first returned XmppBean is attached
 * and observers get FINISHED. An exception or an empty result sets send status 1 and notifies
 * ERRED, and the loop moves on to the next message.
 */
package cn.teldebex.xiaoxin.chat;

import android.content.Context;

import cn.teldebex.chat.core.service.ChatMessageService;
import cn.teldebex.xiaoxin.entity.XmppBean;
import cn.teldebex.xiaoxin.entity.XmppDto;
import cn.teldebex.xiaoxin.manager.chat.ChatMessageServiceImpl;
import cn.teldebex.xiaoxin.service.xmpp.XmppMsg;
import cn.teldebex.xiaoxin.utils.upload.OperatingStatus;

import com.cysano.foxutils.data.CollectionUtils;
import com.lidroid.xutils.util.LogUtils;

import java.util.concurrent.BlockingQueue;

public class SendMessageTask implements Runnable {
	private static final String TAG = "SendMessageTask";
 
	private MessageManager<XmppMsg> manager;
	private BlockingQueue<XmppMsg> sendQueue;
	
	private Context cxt;
	private  ChatMessageService service ;
	
	public SendMessageTask(Context cxt, MessageManager<XmppMsg> manager){
		this.service=  new ChatMessageServiceImpl() ;
		this.cxt = cxt;
		this.manager = manager;
		sendQueue = manager.getSendMsgQueue();
	}
	
	@Override
	public void run() {
		try {
			while(!Thread.interrupted()){
				//take from send queue
				XmppMsg item = sendQueue.take();
				// take blocks while the queue is empty, and an interrupt there leaves the loop
				// through the catch below.
				LogUtils.d("take");
				XmppDto dto = null;
				//upload media resource
				try {
					// Any exception fails only this message; continue skips to the next take.
					dto = service.uploadAttachment(item, cxt);
				} catch (Exception e) {
					//exception when upload resource
					item.setSendStatus(1);
					manager.notifyObservers(OperatingStatus.ERRED, item);
					continue;
				}
				if(dto != null && !CollectionUtils.isEmpty(dto.getResourceList())){
					// Only the first returned resource is kept; any others are ignored.
					XmppBean  xb=	dto.getResourceList().get(0) ;
					item.setXmppBean(xb);
					//notify observers
					manager.notifyObservers(OperatingStatus.FINISHED, item);
				} else {
					//upload failed
					item.setSendStatus(1);
					// Status 1 is the same failure value that ChatModel writes to the database.
					manager.notifyObservers(OperatingStatus.ERRED, item);
				}
				
			}
		} catch (InterruptedException e) {
			LogUtils.d("SendMessageTask is interrupted");
		}
	}

}
