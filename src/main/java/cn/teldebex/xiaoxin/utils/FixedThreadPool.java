/*
 * Hands out one shared fixed-size ExecutorService, created on the first call and returned on every
 * later one.
 */
package cn.teldebex.xiaoxin.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FixedThreadPool {
	private static ExecutorService executorTask;
	private static final int CPU_COUNT = Runtime.getRuntime()
			.availableProcessors();
	/**
	 * 64 threads per processor, so a 4-core device gets 256 threads.
	 */
	private static final int DEFAUTL_FIXED_POOL_SIZE = 4 * CPU_COUNT * 16;

	public static ExecutorService getExecutorTask() {
		if (executorTask == null) {
			executorTask = Executors.newFixedThreadPool(
					DEFAUTL_FIXED_POOL_SIZE);
		}
		return executorTask;
	}
}
