/*
 * Retries XMPP login in the background with a growing delay until XmppConnectTool reports a login.
 * Each pass sleeps, then either queues a LoginTask on the service's login queue and counts the
 * failure, or resets the count and interrupts itself to end the loop. getInstance reuses the
 * cached thread unless it has terminated. An InterruptedException during the sleep is passed on
 * the main thread to the connection listener's reconnectionFailed.
 */
package cn.teldebex.xiaoxin.service.xmpp.thread;

import android.os.Handler;
import android.os.Looper;

import cn.teldebex.xiaoxin.service.xmpp.LoginTask;
import cn.teldebex.xiaoxin.service.xmpp.XmppConnectTool;
import cn.teldebex.xiaoxin.service.xmpp.XmppService;

public class ReconnectionThread extends Thread {

	private XmppService xmppService;
	private static ReconnectionThread reconnectionThread;
	private int failedAttempts;
	private Handler handler;

	public static ReconnectionThread getInstance(XmppService xmppService) {
		if (reconnectionThread == null || reconnectionThread.getState() == Thread.State.TERMINATED) {
			reconnectionThread = new ReconnectionThread(xmppService);
		}
		return reconnectionThread;
	}

	private ReconnectionThread(XmppService xmppService) {
		this.xmppService = xmppService;
		failedAttempts = 0;
		// Bound to the main looper, so the reconnectionFailed callback runs on the UI thread.
		handler = new Handler(Looper.getMainLooper());
	}

	@Override
	public void run() {
		try {
			while (!isInterrupted()) {
				Thread.sleep(waitSeconds() * 1000);

				if (!XmppConnectTool.getInstance(xmppService).isXmppLogin()) {
					xmppService.getLoginTrack().addTask(new LoginTask(xmppService));
					failedAttempts += 1;
				} else {
					failedAttempts = 0;// 重置连接时长
					// Self-interrupting sets the flag the while condition checks, so the loop
					// exits before sleeping again.
					interrupt();
				}
			}
		} catch (final InterruptedException e) {
			reconnectionFailed(e);
		}
	}

	private void reconnectionFailed(final Exception e) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				xmppService.getListenerManager().getConnectionListener().reconnectionFailed(e);
			}
		});
	}

	/**
	 * For example, 0 to 7 failures wait 5 s, 8 to 13 wait 10 s, 14 to 20 wait 20 s, and 21 or more
	 * wait 30 s.
	 */
	private int waitSeconds() {
		int second;
		if (failedAttempts > 20) {
			second = 30;
		} else if (failedAttempts > 13) {
			second = 20;
		} else if (failedAttempts > 7) {
			second = 10;
		} else {
			second = 5;
		}

		return second;
	}

}
