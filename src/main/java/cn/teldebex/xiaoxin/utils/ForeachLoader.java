/*
 * Runs a TweetView's picture-loading task repeatedly on one daemon thread shared by all instances.
 * The scheduled future is static, so a load from any instance cancels the one running before it.
 * Calling shutdown closes the shared executor, and the next load replaces it with a new one.
 */
package cn.teldebex.xiaoxin.utils;

import android.util.Log;

import cn.teldebex.xiaoxin.view.TweetView;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * 循环加载图片
 */
public class ForeachLoader {
	public static final String TAG = "ForeachLoader";

	public interface LoadPictureTask extends Runnable {
	}

	private static final int INITIAL_DELAY = 0;
	private static final int PERIOD = 60;
	private static ScheduledExecutorService executor = Executors
			.newSingleThreadScheduledExecutor(new DaemonThreadFactory());
	private static ScheduledFuture<?> future = null;

	private LoadPictureTask mTask;

	/**
	 * Fails with a ClassCastException naming the view class if the TweetView does not implement
	 * LoadPictureTask.
	 */
	public ForeachLoader(final TweetView tweetView) {
		Log.d(TAG, "ForeachLoader is create");
		try {
			mTask = (LoadPictureTask) tweetView;
		} catch (ClassCastException cce) {
			throw new ClassCastException(tweetView.getClass().getSimpleName()
					+ " must implement LoadPictureTask");
		}
	}

	/**
	 * Cancels any earlier schedule and replaces a shut-down executor. It then runs the task at
	 * once and every 60 seconds after that.
	 */
	public void load() {
		cancel();
		if (executor.isShutdown()) {
			executor = Executors
					.newSingleThreadScheduledExecutor(new DaemonThreadFactory());
		}
		Log.d(TAG, "LoaderTask is run");
		future = executor.scheduleAtFixedRate(mTask, INITIAL_DELAY, PERIOD,
				TimeUnit.SECONDS);
	}

	private void cancel() {
		Log.d(TAG, "previous LoaderTask is cancel");
		if (future != null) {
			// Passing true interrupts a run that is already in progress.
			future.cancel(true);
			future = null;
		}
	}

	public void shutdown() {
		Log.d(TAG, "LoaderTask is destory");
		cancel();
		// Closes the shared executor for every instance; a later load starts a new one.
		executor.shutdown();
	}

	/**
	 * Daemon threads do not keep the JVM alive once other threads end.
	 */
	private static final class DaemonThreadFactory implements ThreadFactory {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable);
			thread.setDaemon(true);
			return thread;
		}
	}
}
