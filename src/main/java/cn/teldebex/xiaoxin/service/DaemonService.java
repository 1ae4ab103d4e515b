package cn.teldebex.xiaoxin.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.teldebex.xiaoxin.model.ContactItem;
import cn.teldebex.xiaoxin.service.xmpp.XmppChatService;
import cn.teldebex.xiaoxin.utils.NativeUtils;

import com.cysano.foxutils.data.StringUtils;

/**
 * Started by AwakeReceiver on system broadcasts. While an account is logged in it starts the
 * chat service and the message poll again, so both come back after the process was killed; it
 * stays running to keep the process alive.
 */
public class DaemonService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		ContactItem host = NativeUtils.getInstance(this).getHost();
		if (host != null && !StringUtils.isBlank(host.getId())) {
			startService(new Intent(this, XmppChatService.class));
			startService(new Intent(this, MessageService.class));
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
