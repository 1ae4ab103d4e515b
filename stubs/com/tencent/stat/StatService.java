// Stand-in for Tencent MTA's StatService (not served on Maven Central): page and session statistics; nothing is recorded or sent.
package com.tencent.stat;

import android.content.Context;

public class StatService {

	private StatService() {
	}

	public static void startStatService(Context context, String appKey, String sdkVersion) {
	}

	public static void trackBeginPage(Context context, String pageName) {
	}

	public static void trackEndPage(Context context, String pageName) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
