// Stand-in for ShareSDK's OnekeyShare (ShareSDK is not served on Maven Central): collects what to share; show() shares nothing and reports no outcome.
package cn.sharesdk.onekeyshare;

import android.content.Context;

public class OnekeyShare {

	private String title;
	private String text;
	private String imagePath;
	private String url;
	private boolean silent;
	private WeXinShareContentCustomizeCallbackImpl customizeCallback;
	private WexinCustomPlatformActionListener callback;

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

	public void show(Context context) {
	}
}
