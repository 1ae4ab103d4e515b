// Replacement for xUtils' BitmapLoadCallBack (xUtils is not served on Maven Central): what BitmapXUtils reports, on the main thread, while it loads a bitmap for a view.
package com.lidroid.xutils.bitmap.callback;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;

public abstract class BitmapLoadCallBack<T extends View> {

	/**
	 * Download progress in bytes; total is -1 when the length is unknown.
	 */
	public void onLoading(T container, String uri, BitmapDisplayConfig config, long total,
			long current) {
	}

	public abstract void onLoadCompleted(T container, String uri, Bitmap bitmap,
			BitmapDisplayConfig config, BitmapLoadFrom from);

	/**
	 * drawable is the configured "load failed" image, possibly null.
	 */
	public abstract void onLoadFailed(T container, String uri, Drawable drawable);
}
