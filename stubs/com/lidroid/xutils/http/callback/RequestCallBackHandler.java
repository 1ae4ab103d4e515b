// Replacement for xUtils' RequestCallBackHandler (xUtils is not served on Maven Central): receives the progress of an HTTP transfer.
package com.lidroid.xutils.http.callback;

public interface RequestCallBackHandler {

	/**
	 * @return false to stop the transfer
	 */
	boolean updateProgress(long total, long current, boolean forceUpdateUI);
}
