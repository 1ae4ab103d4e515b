/*
 * Runs two background tasks for chat messages on a cached thread pool and feeds one of them from
 * start commands. onCreate starts a SendMessageTask and a PutMessageTask, both over the shared
 * MessageManager from AppContext. onStartCommand hands a single XmppMsg, or a list of them taken
 * from the intent extras, to the PutMessageTask. onDestroy shuts the pool down.
 */
package cn.teldebex.xiaoxin.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.chat.MessageManager;
import cn.teldebex.xiaoxin.chat.PutMessageTask;
import cn.teldebex.xiaoxin.chat.SendMessageTask;
import cn.teldebex.xiaoxin.service.xmpp.XmppMsg;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ChatService extends Service {
	public static final String TAG = "ChatMessageService";
    public static final String ACTION_ADD_MESSAGE = "add_message";
    public static final String ACTION_ADD_MESSAGES = "add_messages";
	public static final String EXTRA_MESSAGE_ITEMS = "message_items";
	public static final String EXTRA_MESSAGE_ITEM = "message_item";
	private ExecutorService exec;
	private PutMessageTask putTask;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
        MessageManager<XmppMsg> mm =  AppContext.getInstance().getMessageManager();
		exec = Executors.newCachedThreadPool();
        SendMessageTask task = new SendMessageTask(this, mm);
        exec.execute(task);
        putTask = new PutMessageTask(mm);
        exec.execute(putTask);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            // The system passes a null intent when it restarts a sticky service. This start id is
            // stopped and START_STICKY is returned.
            stopSelfResult(startId);
            return START_STICKY;
        }
		String action = intent.getAction();
		// Actions other than the two constants are ignored, and no message is queued for them.
		if (ACTION_ADD_MESSAGE.equals(action)) {
		    XmppMsg msg = (XmppMsg) intent.getSerializableExtra(EXTRA_MESSAGE_ITEM);
		    putTask.addMessageItem(msg);
		} else if (ACTION_ADD_MESSAGES.equals(action)) {
			@SuppressWarnings("unchecked")
			List<XmppMsg> msgs = (List<XmppMsg>) intent.getExtras().get(EXTRA_MESSAGE_ITEMS);
			putTask.addMessageItems(msgs);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
        // shutdown() interrupts nothing, so the two tasks already submitted are not stopped by
        // this call.
        exec.shutdown();
	}

}
