/*
 * Base Android service that keeps the current user logged in to XMPP. On each start, and whenever
 * a connectivity broadcast reports a network, it submits a LoginTask through its TaskTrack if the
 * stored host user has an id and the shared connection is not logged in; losing the network sets
 * the failure title and publishes FAIL. Subclasses supply the message database through
 * getDbEngine, and LoginTask reaches back through getConnection, getListenerManager and
 * getLoginTrack.
 */
package cn.teldebex.xiaoxin.service.xmpp;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.model.ContactItem;
import cn.teldebex.xiaoxin.service.xmpp.LoginObservable.LoginStatus;
import cn.teldebex.xiaoxin.service.xmpp.listener.ListenerManager;
import cn.teldebex.xiaoxin.utils.NativeUtils;

import com.cysano.foxutils.data.StringUtils;
import com.lidroid.xutils.util.LogUtils;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

public abstract class XmppService extends Service {
	/** 用户验证失败的错误码 **/
	public static final String INVALID_CREDENTIALS_ERROR_CODE = "401";
	/** 当前xmpp连接 **/
	protected XMPPConnection connection;
	private NetworkStateReceiver networkStateReceiver;
	protected LoginTask loginTask;
	/** 所有监听器放在这里来操作 **/
	protected ListenerManager xmppListenerManager;
	//---------------------------用户登陆追踪器------------------------
	protected TaskTrack loginTrack;

	@Override
	public void onCreate() {
		super.onCreate();
		loginTrack = new TaskTrack();
		networkStateReceiver = new NetworkStateReceiver();
		// Registered here and unregistered in onDestroy; the receiver drives reconnects on every
		// connectivity change.
		registerReceiver(networkStateReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		ContactItem host = NativeUtils.getInstance(XmppService.this).getHost();
		// LoginTask logs in with the host's id, so without one nothing is attempted.
		if (host == null || StringUtils.isBlank(host.getId())) {
			LogUtils.e("[host:为空]XmppService不做任何处理");
			return super.onStartCommand(intent, flags, startId);
		}
		if (!XmppConnectTool.getInstance(XmppService.this).isXmppLogin()) {
			// The field is replaced even if TaskTrack drops the task because an earlier login is
			// still running, so getLoginTask can return a task that never ran.
			loginTask = new LoginTask(XmppService.this);
			loginTrack.addTask(loginTask);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// 不支持绑定
		return null;
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		if (networkStateReceiver != null) {
			unregisterReceiver(networkStateReceiver);
		}
	}

	/**
	 * Each call goes through XmppConnectTool, which also connects the shared connection when there
	 * is network; the field is overwritten every time and becomes null on XMPPException.
	 */
	public synchronized XMPPConnection getConnection() {
		try {
			connection = XmppConnectTool.getInstance(this).getConnection();
		} catch (XMPPException e) {
			LogUtils.e("获取xmpp连接失败: " + e.getMessage());
			connection = null;
		}
		return connection;
	}

	
	public TaskTrack getLoginTrack() {
		return loginTrack;
	}

	
	/**
	 * Created lazily, one per service instance.
	 */
	public ListenerManager getListenerManager() {
		if (xmppListenerManager == null) {
			xmppListenerManager = new ListenerManager(this);
		}
		return xmppListenerManager;
	}

	public LoginTask getLoginTask() {
		return loginTask;
	}
	
	public abstract XmppDbEngine getDbEngine();

	/** 网络监听来控制XMPP连接 **/
	class NetworkStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
					.getActiveNetworkInfo();
			// 网络连接状态,判断是不是有网络
			if (info != null && info.isConnectedOrConnecting()) {
				ContactItem host = NativeUtils.getInstance(XmppService.this).getHost();
				if (host == null || StringUtils.isBlank(host.getId())) {
					LogUtils.e("[host:为空]XmppService不做任何处理");
					return;
				}
				// 重新连接
				if (!XmppConnectTool.getInstance(context).isXmppLogin()) {
					LogUtils.e("NetworkStateReceiver:开始重连");
					loginTask = new LoginTask(XmppService.this);
					loginTrack.addTask(loginTask);
				} else {
					// Already logged in, so SUCCESS is published again to refresh observers after
					// the network returns.
					LoginObservable.getInstance().updateLoginStatus(LoginStatus.SUCCESS);
				}
			}else{
				NativeUtils.getInstance(XmppService.this).setConversationTitle(getString(R.string.login_fail));
				LoginObservable.getInstance().updateLoginStatus(LoginStatus.FAIL);
			}
		}

	}
}
