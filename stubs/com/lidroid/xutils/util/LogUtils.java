// Replacement for xUtils' LogUtils (xUtils is not served on Maven Central): logs to android.util.Log, tagged with the calling class and method.
package com.lidroid.xutils.util;

import android.util.Log;

public class LogUtils {

	private LogUtils() {
	}

	public static void d(String content) {
		Log.d(callerTag(), content);
	}

	public static void w(String content) {
		Log.w(callerTag(), content);
	}

	public static void e(String content) {
		Log.e(callerTag(), content);
	}

	/**
	 * "SimpleClassName.method(L:line)" of the code that called d, w or e.
	 */
	private static String callerTag() {
		StackTraceElement caller = new Throwable().getStackTrace()[2];
		String className = caller.getClassName();
		className = className.substring(className.lastIndexOf('.') + 1);
		return className + "." + caller.getMethodName() + "(L:" + caller.getLineNumber() + ")";
	}
}
