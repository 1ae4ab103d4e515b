// Replacement for xUtils' BitmapGlobalConfig (xUtils is not served on Maven Central): the settings of one BitmapXUtils shared by all its displays.
package com.lidroid.xutils.bitmap;

public class BitmapGlobalConfig {

	private BitmapCacheListener bitmapCacheListener;

	public BitmapCacheListener getBitmapCacheListener() {
		return bitmapCacheListener;
	}

	public void setBitmapCacheListener(BitmapCacheListener bitmapCacheListener) {
		this.bitmapCacheListener = bitmapCacheListener;
	}
}
