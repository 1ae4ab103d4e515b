/*
 * Reacts to the connection ending. On a normal close, it detaches every listener through the
 * service's ListenerManager and then closes the connection. On an error, it discards the broken
 * connection and logs the exception kind. When the server reports a conflict, it stops login,
 * clears the stored user and account data, and broadcasts a conflict intent. Otherwise it starts
 * reconnection. The reconnection callbacks do nothing.
 */
package cn.teldebex.xiaoxin.service.xmpp.listener;

import android.content.Intent;

import cn.teldebex.xiaoxin.service.xmpp.XmppConnectTool;
import cn.teldebex.xiaoxin.service.xmpp.XmppService;
import cn.teldebex.xiaoxin.utils.NativeUtils;

import com.lidroid.xutils.util.LogUtils;

import java.net.SocketException;

import javax.net.ssl.SSLException;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPException;

/**
 * 在xmppTask中登录成功后，此监听未被移除前，该类会始终存在，如果有改动，connectionClosed方法
 * 需移除所有监听，尤其是该类，否则会创建多个XmppConnectionListener
 * 负责监听连接状态
 * 
 */
public class XmppConnectionListener implements ConnectionListener {
	private XmppService xmppService;

	public XmppConnectionListener(XmppService service) {
		xmppService = service;
	}

	@Override
	public void reconnectionSuccessful() {

	}

	@Override
	public void reconnectionFailed(Exception arg0) {

	}

	@Override
	public void reconnectingIn(int arg0) {

	}

	@Override
	public void connectionClosed() {
		//移除所有监听器
		xmppService.getListenerManager().removeAllListenner();
		//关闭连接
		XmppConnectTool.getInstance(xmppService).closeConnection();
	}

	@Override
	public void connectionClosedOnError(Exception error) {
		// Runs before the error is classified, so every branch below proceeds without the broken
		// connection.
		XmppConnectTool.getInstance(xmppService).closeInvalidConnection();
		
		if (error instanceof SSLException) {
			LogUtils.e("SSLException!!");
		} else if (error instanceof XMPPException) {
			LogUtils.e("XMPPException!!");
			// A conflict is detected only by the ":error (conflict)" text in the exception's
			// string, and this branch returns early so no reconnection thread is started.
			if (error != null && error.toString() != null
					&& error.toString().contains(":error (conflict)")) {
				xmppService.getLoginTrack().canceltExec();
				// 账号冲突，停止登录
				NativeUtils.getInstance(xmppService).clearDefaultUserInfos();
				NativeUtils.getInstance(xmppService).clearAccountManagerInfos();
				xmppService.sendBroadcast(new Intent(
						"cn.teldebex.ACTION_ACCOUNT_CONFLICT"));
				return;
			}
		} else if (error instanceof SocketException) {
			LogUtils.e("SocketException!!");
		}
		// Reached for SSL, socket, non-conflict XMPP and any other exception type.
		xmppService.getLoginTask().startReconnectionThread();
	}
}
