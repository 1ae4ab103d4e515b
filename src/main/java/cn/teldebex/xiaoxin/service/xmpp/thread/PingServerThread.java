/*
 * Keeps the XMPP session alive by pinging the server through PingManager every 30 seconds, but
 * only if a host contact with a non-blank id exists when the thread starts. getInstance hands out
 * one cached thread, and ClearThread drops that cache only once the thread has terminated, so the
 * next getInstance call builds a new thread that can be started again.
 */
package cn.teldebex.xiaoxin.service.xmpp.thread;

import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.model.ContactItem;

import com.cysano.foxutils.data.StringUtils;

import org.jivesoftware.smackx.ping.PingManager;

/**
 * ping-server thread
 */
public class PingServerThread extends Thread {
	/**
	 * Milliseconds, used both as the ping timeout and as the sleep between pings.
	 */
	private int timeInterval = 30000;
	private PingManager pm;
	private static PingServerThread pingServerThread;

	private PingServerThread(PingManager pm) {
		this.pm = pm;
	}

	/**
	 * The pm argument only takes effect when no thread is cached; later calls return the cached
	 * thread with its original PingManager.
	 */
	public static PingServerThread getInstance(PingManager pm) {
		if (pingServerThread == null) {
			pingServerThread = new PingServerThread(pm);
		}
		return pingServerThread;
	}

	/**
	 * clears the cached instance once the thread has terminated
	 */
	public void ClearThread() {
		Thread t = getInstance(pm);
		State state = t.getState();
		if (state == State.TERMINATED) {
			pingServerThread = null;
		}
	}

	@Override
	public void run() {
		try {
			ContactItem host = AppContext.getInstance().getHost();
			if (host == null || StringUtils.isBlank(host.getId())) {
				return;
			}

			while (true) {
				pm.pingMyServer(timeInterval);
				Thread.sleep(timeInterval);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
