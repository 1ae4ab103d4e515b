// Stand-in for Tencent MTA's StatConfig (not served on Maven Central): statistics settings, which have no effect as nothing is sent.
package com.tencent.stat;

public class StatConfig {

	private StatConfig() {
	}

	public static void setSendPeriodMinutes(int minutes) {
	}

	public static void setDebugEnable(boolean enable) {
	}

	public static void setAutoExceptionCaught(boolean caught) {
	}
}
