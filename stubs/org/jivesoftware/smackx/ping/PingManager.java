// Replacement for asmack's XEP-0199 PingManager (not in Smack 3.2.1, asmack is not served on Maven Central): answers the server's pings and pings the server, on demand and at an interval.
package org.jivesoftware.smackx.ping;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.ping.packet.Ping;
import org.jivesoftware.smackx.ping.packet.Pong;

import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * One manager per connection. Incoming pings (parsed as Ping once ConfigureProviderManager has
 * run) are answered with a Pong; with flood protection on, a ping that comes sooner than the
 * minimum interval after the last answered one is not answered. A ping to the server that gets
 * no answer in time tells every PingFailedListener. The periodic ping stops when the
 * connection is closed; setPingIntervall starts it again.
 */
public class PingManager {

	private static final Map<Connection, PingManager> INSTANCES = new WeakHashMap<Connection, PingManager>();

	private final Connection connection;
	private final Set<PingFailedListener> pingFailedListeners = new CopyOnWriteArraySet<PingFailedListener>();
	private volatile boolean floodProtection = true;
	private volatile long pingMinimumInterval = 10000;
	private long lastPingAnsweredAt;
	private long lastPingSentAt;
	private boolean lastPingAnswered;
	private ScheduledExecutorService timer;
	private ScheduledFuture<?> periodicPing;

	public static synchronized PingManager getInstanceFor(Connection connection) {
		PingManager manager = INSTANCES.get(connection);
		if (manager == null) {
			manager = new PingManager(connection);
			INSTANCES.put(connection, manager);
		}
		return manager;
	}

	private PingManager(Connection connection) {
		this.connection = connection;
		connection.addPacketListener(new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				answer((Ping) packet);
			}
		}, new PacketFilter() {
			@Override
			public boolean accept(Packet packet) {
				return packet instanceof Ping && ((Ping) packet).getType() == IQ.Type.GET;
			}
		});
		connection.addConnectionListener(new ConnectionListener() {
			@Override
			public void connectionClosed() {
				stopTimer();
			}

			@Override
			public void connectionClosedOnError(Exception e) {
				stopTimer();
			}

			@Override
			public void reconnectingIn(int seconds) {
			}

			@Override
			public void reconnectionSuccessful() {
			}

			@Override
			public void reconnectionFailed(Exception e) {
			}
		});
	}

	/**
	 * Answers every incoming ping, however close together.
	 */
	public void disablePingFloodProtection() {
		floodProtection = false;
	}

	/**
	 * The least time in ms between two pings sent to the server (a call to pingMyServer sooner
	 * than that after the last one gives that one's result without sending), and, with flood
	 * protection on, between two answered incoming pings.
	 */
	public void setPingMinimumInterval(long pingMinimumInterval) {
		this.pingMinimumInterval = pingMinimumInterval;
	}

	/**
	 * Pings the server every pingInterval seconds, replacing the earlier interval; 0 or less
	 * stops it.
	 */
	public synchronized void setPingIntervall(int pingInterval) {
		stopPeriodicPing();
		if (pingInterval <= 0) {
			return;
		}
		if (timer == null) {
			timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread thread = new Thread(r, "Smack Ping");
					thread.setDaemon(true);
					return thread;
				}
			});
		}
		periodicPing = timer.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				pingMyServer(replyTimeout());
			}
		}, pingInterval, pingInterval, TimeUnit.SECONDS);
	}

	public void registerPingFailedListener(PingFailedListener listener) {
		pingFailedListeners.add(listener);
	}

	public void unregisterPingFailedListener(PingFailedListener listener) {
		pingFailedListeners.remove(listener);
	}

	/**
	 * Pings the server of the connection and waits up to timeout ms for any answer (a result,
	 * or an error, which also shows the server is there). Without an answer, or when the
	 * connection is not open, the listeners are told and false is returned.
	 */
	public boolean pingMyServer(long timeout) {
		synchronized (this) {
			if (System.currentTimeMillis() - lastPingSentAt < pingMinimumInterval) {
				return lastPingAnswered;
			}
			lastPingSentAt = System.currentTimeMillis();
		}
		boolean answered = false;
		if (connection.isConnected()) {
			Ping ping = new Ping();
			ping.setTo(connection.getServiceName());
			PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(ping
					.getPacketID()));
			try {
				connection.sendPacket(ping);
				answered = collector.nextResult(timeout) != null;
			} finally {
				collector.cancel();
			}
		}
		synchronized (this) {
			lastPingAnswered = answered;
		}
		if (!answered) {
			for (PingFailedListener listener : pingFailedListeners) {
				listener.pingFailed();
			}
		}
		return answered;
	}

	private void answer(Ping ping) {
		synchronized (this) {
			long now = System.currentTimeMillis();
			if (floodProtection && now - lastPingAnsweredAt < pingMinimumInterval) {
				return;
			}
			lastPingAnsweredAt = now;
		}
		connection.sendPacket(new Pong(ping));
	}

	private synchronized void stopPeriodicPing() {
		if (periodicPing != null) {
			periodicPing.cancel(false);
			periodicPing = null;
		}
	}

	private synchronized void stopTimer() {
		stopPeriodicPing();
		if (timer != null) {
			timer.shutdown();
			timer = null;
		}
	}

	/**
	 * The periodic ping waits as long as Smack waits for any reply.
	 */
	private static long replyTimeout() {
		return org.jivesoftware.smack.SmackConfiguration.getPacketReplyTimeout();
	}
}
