// Stand-in for the ShareSDK one-key-share WeChat action listener (ShareSDK is not served on Maven Central): passes a share's outcome to a WexinCustomCallback.
package cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;

/**
 * No share is made (OnekeyShare.show does nothing), so the callback hears only from direct calls of
 * onComplete, onError or onCancel.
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
