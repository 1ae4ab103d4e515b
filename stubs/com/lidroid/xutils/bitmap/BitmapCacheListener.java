// Replacement for xUtils' BitmapCacheListener (xUtils is not served on Maven Central): told on the main thread when BitmapXUtils has cleared a cache entry.
package com.lidroid.xutils.bitmap;

/**
 * BitmapXUtils calls onClearMemoryCacheFinished(uri), onClearDiskCacheFinished(uri) and
 * onClearCacheFinished(uri) after clearMemoryCache, clearDiskCache and clearCache.
 */
public interface BitmapCacheListener {
	void onInitMemoryCacheFinished();

	void onInitDiskFinished();

	void onClearCacheFinished();

	void onClearMemoryCacheFinished();

	void onClearDiskCacheFinished();

	void onClearCacheFinished(String uri);

	void onClearMemoryCacheFinished(String uri);

	void onClearDiskCacheFinished(String uri);

	void onFlushCacheFinished();

	void onCloseCacheFinished();
}
