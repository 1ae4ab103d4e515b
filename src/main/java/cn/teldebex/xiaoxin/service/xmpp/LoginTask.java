/*
 * Runs one XMPP login attempt when the device has network. It sets status LOGINING, gets the
 * shared connection from XmppConnectTool and logs in with the host user's id; on authentication it
 * sends available presence, sets up keepalive pings and publishes SUCCESS. Caught login failures
 * hand recovery to the shared reconnection thread. Listeners are added after every run that finds
 * a network, whether login succeeded or not. XmppService submits these tasks through its
 * TaskTrack, which ignores a new task while the previous one is still running.
 */
package cn.teldebex.xiaoxin.service.xmpp;

import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.service.xmpp.LoginObservable.LoginStatus;
import cn.teldebex.xiaoxin.service.xmpp.thread.PingServerThread;
import cn.teldebex.xiaoxin.service.xmpp.thread.ReconnectionThread;
import cn.teldebex.xiaoxin.utils.NativeUtils;
import cn.teldebex.xiaoxin.utils.NetWorkUtils;

import com.lidroid.xutils.util.LogUtils;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;

public class LoginTask implements Runnable {

	private XmppService xmppService;
	private PingManager pm;
	private PingFailedListener pingFailedListener;

	public LoginTask(XmppService xmppService) {
		this.xmppService = xmppService;
	}

	@Override
	public void run() {
		LogUtils.e("Xmpp LoginTask run!! ");
		// 如果有网络就执行
		if (NetWorkUtils.hasNet(xmppService)) {
			// 如果没有登陆则登陆
			if (!XmppConnectTool.getInstance(xmppService).isXmppLogin()) {
				// The title and LOGINING status change only when not already logged in, so a run
				// on an authenticated connection just re-adds listeners.
				NativeUtils
						.getInstance(xmppService)
						.setConversationTitle(
								xmppService
										.getString(R.string.login_progress));
				LoginObservable.getInstance().updateLoginStatus(
						LoginStatus.LOGINING);
				loginXmpp();
			}
			// 不管登陆成不成功 都开启监听
			xmppService.getListenerManager().addAllListener();
		}
	}

	/**
	 * Returns the connection, or null if an exception was caught; run ignores the result.
	 * Synchronized on this task instance only, so separate LoginTask objects are not serialized
	 * against each other.
	 */
	private synchronized XMPPConnection loginXmpp() {
		XMPPConnection connection = null;
		try {
			// Checked again because the login state may have changed since run checked it.
			if (XmppConnectTool.getInstance(xmppService).isXmppLogin()) {
				connection = XmppConnectTool.getInstance(xmppService)
						.getConnection();
			} else {
				XMPPConnection conn = XmppConnectTool.getInstance(xmppService)
						.getConnection();
				LogUtils.e("Xmpp Connect success!! ");
				if (conn != null) {
					conn.login(NativeUtils.getInstance(xmppService)
							.getHost().getId(),
							XmppConnectTool.DEFAULT_XMPP_PSW,
							XmppConnectTool.XMPP_RESOURCE);
					LogUtils.e("Xmpp Login success!!{uid:"
							+ NativeUtils.getInstance(xmppService).getHost()
									.getId() + "}");
					// Only an authenticated connection gets the success steps. Presence must come
					// after login because sendAvailablePacket requires isXmppLogin, and
					// initPingManager must run before startPingServerThread because it assigns pm.
					if (conn.isAuthenticated()) {
						sendAvailablePacket(); // 设置在线状态
						initPingManager();
						startPingServerThread(pm);
						LogUtils.e("Xmpp Authenticate success!!");
						// 修改标题信息
						NativeUtils
								.getInstance(xmppService)
								.setConversationTitle(
										xmppService
												.getString(R.string.widget_footer_conversation));
						// 更新登陆状态
						LoginObservable.getInstance().updateLoginStatus(
								LoginStatus.SUCCESS);
					}
					// Returned even when login did not authenticate.
					connection = conn;
				}
			}
		} catch (XMPPException e) {
			LogUtils.w("Xmpp LoginTask XMPPException-->:" + e.toString());
			// (XMPPError.401 AUTHENTICATION_FAILED-用户登陆过程中提供的验证信息与期望不符)
			if (String.valueOf(e.getMessage()).contains("XMPPError")) {
			} else {
				if (String.valueOf(e.getMessage()).contains("DIGEST-MD5")) {
				} else if (String.valueOf(e.getMessage()).contains("authentication")) {
				} else {
				}
			}
			String errorMessage = e.getMessage();
			// A message containing "401" queues a new LoginTask, but this task is still
			// TaskTrack's unfinished future, so addTask ignores it; starting the reconnection
			// thread covers that case.
			if (errorMessage != null
					&& errorMessage.contains(XmppService.INVALID_CREDENTIALS_ERROR_CODE)) {
				// 重新登录一次
				xmppService.getLoginTrack().addTask(new LoginTask(xmppService));
				// 任务未被接受时由重连线程继续处理
				startReconnectionThread();
			} else {

				// 连接服务器错误处理方法
				startReconnectionThread();

			}
		} catch (Exception e) {
			LogUtils.w("Xmpp LoginTask Exception  -->:" + e.toString());
			// 重复添加
			String errorMessage = e.getMessage();
			// This message means the connection is already authenticated, so only listeners are
			// re-added; the reconnection thread is still started below.
			if (errorMessage != null
					&& errorMessage.contains("Already logged in to server")) {
				// 重新添加监听
				xmppService.getListenerManager().addAllListener();

			}

			// 服务器连接错误的时候处理方法
			startReconnectionThread();

		}
		return connection;
	}

	// 开启心跳包
	private void initPingManager() {
		// xmppService.getConnection returns the same shared connection XmppConnectTool just logged
		// in.
		pm = PingManager.getInstanceFor(xmppService.getConnection());
		pm.disablePingFloodProtection();
		// 设置最小的心跳间隔时间，这样就不至于因为过于频繁的发心跳包到服务器而导致被封
		pm.setPingMinimumInterval(100);
		// 设置ping服务器的时间间隔.每过一个pingIntervall时间就向服务器发送一个心跳包,这里设置为6分钟
		pm.setPingIntervall(360);
		// One listener per LoginTask; it is unregistered before registering so repeated calls on
		// this task never register it twice.
		if (pingFailedListener == null) {
			pingFailedListener = new PingFailedListener() {
				@Override
				public void pingFailed() {
					// 当服务器ping失败后会回调它的pingFailed()方法,可以在这个方法进行重连。
					startReconnectionThread();
				}
			};
		}
		pm.unregisterPingFailedListener(pingFailedListener);
		pm.registerPingFailedListener(pingFailedListener);
	}

	/**
	 * 发送在线数据包
	 */
	private void sendAvailablePacket() {
		if (XmppConnectTool.getInstance(xmppService).isXmppLogin()) {
			xmppService.getConnection().sendPacket(
					new Presence(Presence.Type.available));
		}
	}

		/**
		 * Synchronized on the thread object so two callers cannot both see it not alive and both
		 * start it.
		 */
		public void startReconnectionThread() {
			synchronized (getReconnection()) {
				if (!getReconnection().isAlive()) {
					getReconnection().setName("Xmpp Reconnection Thread");
					getReconnection().start();
				}
			}
		}

		private void startPingServerThread(PingManager pm) {
			synchronized (getPingServerThread(pm)) {
				if (!getPingServerThread(pm).isAlive()) {
					// Only a thread still in state NEW is started, since a Thread that has already
					// run cannot be started again; a terminated instance is left alone.
					Thread.State state = getPingServerThread(pm).getState();
					if (state == Thread.State.NEW) {
						getPingServerThread(pm).setName("pm sendserver ping Thread");
						getPingServerThread(pm).start();
					}
				}
			}
		}

		private Thread getReconnection() {
			return ReconnectionThread.getInstance(xmppService);
		}

		private Thread getPingServerThread(PingManager pm) {
			return PingServerThread.getInstance(pm);
		}

}
