// Stand-in for the ShareSDK one-key-share WeChat callback (ShareSDK is not served on Maven Central): the outcome of a share on a platform.
package cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;

public interface WexinCustomCallback {
	void onComplete(Platform plat);

	void onError(Platform plat);

	void onCancel(Platform plat);
}
