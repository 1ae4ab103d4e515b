/*
 * A process-wide uncaught-exception hook: start installs the singleton as the default handler and
 * keeps the previous one, and each crash is logged through ExceptionUtils before it is passed on.
 */
package com.cysano.foxutils.tool;

import android.content.Context;

/**
 * 未捕获异常的处理：先记录错误日志，再交给原来的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static CrashHandler instance;

	private Thread.UncaughtExceptionHandler defaultHandler;

	private CrashHandler() {
	}

	public static synchronized CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	/**
	 * 设为当前的未捕获异常处理器，日志不需要context
	 */
	public void start(Context context) {
		Thread.UncaughtExceptionHandler current = Thread
				.getDefaultUncaughtExceptionHandler();
		// Skipping when already installed stops the handler from saving itself as its own
		// predecessor and recursing forever.
		if (current != this) {
			defaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		new ExceptionUtils().saveErrorLog(ex);
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}

}
