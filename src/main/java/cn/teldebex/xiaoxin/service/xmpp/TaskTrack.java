/*
 * Runs tasks one at a time on a lazily created single-thread executor, keeping only the latest
 * Future; addTask drops a task while the previous one is unfinished, and canceltExec interrupts
 * that unfinished one.
 */
package cn.teldebex.xiaoxin.service.xmpp;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class TaskTrack {
	private Future<?> futureTask;
	private ExecutorService executorService;

	private ExecutorService getExecutorService() {
		if (executorService == null) {
			executorService = Executors.newSingleThreadExecutor();
		}
		return executorService;
	}

	public void addTask(Runnable runnable) {
		if (futureTask == null || futureTask.isDone()) {
			futureTask = getExecutorService().submit(runnable);
		}
	}

	public void canceltExec() {
		if (futureTask != null && !futureTask.isDone()) {
			futureTask.cancel(true);
		}
	}

}
