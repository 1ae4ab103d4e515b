package cn.teldebex.xiaoxin.manager;

import cn.teldebex.xiaoxin.manager.utils.Constants;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Asks the server for new counts at a fixed interval: once at start, then every
 * Constants.INTERVAL milliseconds (the value read when polling starts) until stopped.
 */
public class MessagePollManager {

	/**
	 * One poll; runs on the poll thread.
	 */
	public interface Poll {
		void requestPoll();
	}

	private final Poll poll;
	private ScheduledExecutorService executor;
	private ScheduledFuture<?> future;

	public MessagePollManager(Poll poll) {
		this.poll = poll;
	}

	/**
	 * Does nothing while polling is already running.
	 */
	public synchronized void StartPoll() {
		if (future != null && !future.isDone()) {
			return;
		}
		if (executor == null) {
			executor = Executors.newSingleThreadScheduledExecutor();
		}
		future = executor.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				try {
					poll.requestPoll();
				} catch (RuntimeException e) {
					// A failed poll must not end the schedule.
					e.printStackTrace();
				}
			}
		}, 0, Constants.INTERVAL, TimeUnit.MILLISECONDS);
	}

	public synchronized void StopPoll() {
		if (future != null) {
			future.cancel(false);
			future = null;
		}
		if (executor != null) {
			executor.shutdown();
			executor = null;
		}
	}
}
