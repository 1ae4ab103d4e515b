// Stand-in for the ShareSDK one-key-share WeChat action listener (ShareSDK is not served on Maven Central): passes a share's outcome to a WexinCustomCallback.
package cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;

/**
 * Nothing in this build shares, so only a test's own call reports an outcome.
 */
public class WexinCustomPlatformActionListener {

	private final WexinCustomCallback callback;

	public WexinCustomPlatformActionListener(WexinCustomCallback callback) {
		this.callback = callback;
	}

	public void onComplete(Platform plat) {
		callback.onComplete(plat);
	}

	public void onError(Platform plat) {
		callback.onError(plat);
	}

	public void onCancel(Platform plat) {
		callback.onCancel(plat);
	}
}
