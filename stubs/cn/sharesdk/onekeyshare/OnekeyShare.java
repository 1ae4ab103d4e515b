// Stand-in for ShareSDK's OnekeyShare (ShareSDK is not served on Maven Central): collects what to share; show() shares nothing and reports no outcome.
package cn.sharesdk.onekeyshare;

import android.content.Context;

/**
 * The last shown share can be read with lastShown(), so a test can report an outcome through
 * its callback.
 */
public class OnekeyShare {

	private static OnekeyShare lastShown;

	private String title;
	private String text;
	private String imagePath;
	private String url;
	private boolean silent;
	private WeXinShareContentCustomizeCallbackImpl customizeCallback;
	private WexinCustomPlatformActionListener callback;

	public static OnekeyShare lastShown() {
		return lastShown;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	public void setShareContentCustomizeCallback(WeXinShareContentCustomizeCallbackImpl callback) {
		this.customizeCallback = callback;
	}

	public void setCallback(WexinCustomPlatformActionListener callback) {
		this.callback = callback;
	}

	public WexinCustomPlatformActionListener getCallback() {
		return callback;
	}

	public void show(Context context) {
		lastShown = this;
	}
}
