// Replacement for xUtils' bitmap loader (xUtils is not served on Maven Central): loads an image from a URL or a file off the main thread, caches it in memory and on disk, and hands it to the view's callback.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapCacheListener;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.BitmapGlobalConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.lidroid.xutils.bitmap.core.BitmapSize;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A uri is an http(s) URL, a file:// URL or an absolute file path. Downloads are kept in the
 * disk cache (one file per URL under the app's cache directory); decoded bitmaps are kept in a
 * memory cache shared by all instances. A view shows the loading image while its bitmap loads,
 * and only the uri last displayed on a view reaches its callback.
 */
public class BitmapXUtils {

	private static final LruCache<String, Bitmap> MEMORY_CACHE = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getRowBytes() * bitmap.getHeight();
		}
	};

	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3,
			new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread thread = new Thread(r, "BitmapXUtils");
					thread.setDaemon(true);
					return thread;
				}
			});

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final File diskCacheDir;
	private final BitmapGlobalConfig globalConfig = new BitmapGlobalConfig();
	private final Map<View, String> boundUris = Collections
			.synchronizedMap(new WeakHashMap<View, String>());
	private final Object pauseLock = new Object();
	private boolean paused;
	private Drawable loadingDrawable;
	private Drawable loadFailedDrawable;
	private BitmapDisplayConfig defaultConfig = new BitmapDisplayConfig();

	public BitmapXUtils(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext()
				: context;
		this.diskCacheDir = new File(this.context.getCacheDir(), "xbitmap");
	}

	public BitmapGlobalConfig getGlobalConfig() {
		return globalConfig;
	}

	public void configDefaultLoadingImage(Bitmap bitmap) {
		loadingDrawable = new BitmapDrawable(context.getResources(), bitmap);
	}

	public void configDefaultLoadingImage(int resId) {
		loadingDrawable = context.getResources().getDrawable(resId);
	}

	public void configDefaultLoadFailedImage(Bitmap bitmap) {
		loadFailedDrawable = new BitmapDrawable(context.getResources(), bitmap);
	}

	public void configDefaultLoadFailedImage(int resId) {
		loadFailedDrawable = context.getResources().getDrawable(resId);
	}

	/**
	 * The largest size of bitmaps displayed without a config of their own; BitmapSize.ZERO
	 * keeps the full size.
	 */
	public void configDefaultBitmapMaxSize(BitmapSize maxSize) {
		BitmapDisplayConfig config = new BitmapDisplayConfig();
		config.setBitmapMaxSize(maxSize);
		defaultConfig = config;
	}

	public <T extends View> void display(T container, String uri, BitmapLoadCallBack<T> callBack) {
		display(container, uri, null, callBack);
	}

	/**
	 * A bitmap in the memory cache is handed over at once; otherwise the loading image is shown
	 * and the bitmap is read from the disk cache, the file or the network on a worker thread.
	 * The default images and size apply as they are at the time of this call.
	 */
	public <T extends View> void display(T container, String uri, BitmapDisplayConfig config,
			BitmapLoadCallBack<T> callBack) {
		if (config == null) {
			config = defaultConfig;
		}
		if (callBack == null) {
			callBack = new DefaultBitmapLoadCallBack<T>();
		}
		boundUris.put(container, uri);
		if (uri == null || uri.length() == 0) {
			callBack.onLoadFailed(container, uri, loadFailedDrawable);
			return;
		}
		Bitmap bitmap = MEMORY_CACHE.get(memoryKey(uri, config));
		if (bitmap != null) {
			callBack.onLoadCompleted(container, uri, bitmap, config, BitmapLoadFrom.MEMORY_CACHE);
			return;
		}
		if (container instanceof ImageView) {
			((ImageView) container).setImageDrawable(loadingDrawable);
		} else {
			container.setBackground(loadingDrawable);
		}
		EXECUTOR.execute(new LoadTask<T>(container, uri, config, callBack, loadFailedDrawable));
	}

	/**
	 * Holds back loads that have not started yet until resume is called.
	 */
	public void pause() {
		synchronized (pauseLock) {
			paused = true;
		}
	}

	public void resume() {
		synchronized (pauseLock) {
			paused = false;
			pauseLock.notifyAll();
		}
	}

	public Bitmap getBitmapFromMemCache(String uri, BitmapDisplayConfig config) {
		return MEMORY_CACHE.get(memoryKey(uri, config != null ? config : defaultConfig));
	}

	/**
	 * Decodes the disk cache file of uri, or returns null when there is none.
	 */
	public Bitmap getBitmapFromDiskCache(String uri, BitmapDisplayConfig config) {
		File file = getBitmapFileFromDiskCache(uri);
		if (!file.exists()) {
			return null;
		}
		return decode(file, (config != null ? config : defaultConfig).getBitmapMaxSize());
	}

	/**
	 * The disk cache file of uri; it exists only once uri has been downloaded or added.
	 */
	public File getBitmapFileFromDiskCache(String uri) {
		return new File(diskCacheDir, md5(uri));
	}

	/**
	 * Stores bitmap as the JPEG of uri in the disk cache. The memory copies of uri are dropped,
	 * so the next display reads the new image.
	 */
	public boolean addBitmapToDiskCache(String uri, Bitmap bitmap, int quality) {
		removeFromMemory(uri);
		File file = getBitmapFileFromDiskCache(uri);
		diskCacheDir.mkdirs();
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		} catch (IOException e) {
			return false;
		} finally {
			closeQuietly(out);
		}
	}

	/**
	 * Stores the image file fileName, re-encoded at quality, as the image of uri.
	 */
	public boolean addImageFileToDiskCache(String uri, String fileName, int quality) {
		Bitmap bitmap = BitmapFactory.decodeFile(fileName);
		return bitmap != null && addBitmapToDiskCache(uri, bitmap, quality);
	}

	public void clearMemoryCache(final String uri) {
		removeFromMemory(uri);
		final BitmapCacheListener listener = globalConfig.getBitmapCacheListener();
		if (listener != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onClearMemoryCacheFinished(uri);
				}
			});
		}
	}

	public void clearDiskCache(final String uri) {
		getBitmapFileFromDiskCache(uri).delete();
		final BitmapCacheListener listener = globalConfig.getBitmapCacheListener();
		if (listener != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onClearDiskCacheFinished(uri);
				}
			});
		}
	}

	/**
	 * Clears both caches of uri.
	 */
	public void clearCache(final String uri) {
		removeFromMemory(uri);
		getBitmapFileFromDiskCache(uri).delete();
		final BitmapCacheListener listener = globalConfig.getBitmapCacheListener();
		if (listener != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onClearCacheFinished(uri);
				}
			});
		}
	}

	private class LoadTask<T extends View> implements Runnable {
		private final T container;
		private final String uri;
		private final BitmapDisplayConfig config;
		private final BitmapSize maxSize;
		private final BitmapLoadCallBack<T> callBack;
		private final Drawable failedDrawable;
		private long lastProgressTime;

		LoadTask(T container, String uri, BitmapDisplayConfig config,
				BitmapLoadCallBack<T> callBack, Drawable failedDrawable) {
			this.container = container;
			this.uri = uri;
			this.config = config;
			this.maxSize = config.getBitmapMaxSize();
			this.callBack = callBack;
			this.failedDrawable = failedDrawable;
		}

		@Override
		public void run() {
			synchronized (pauseLock) {
				while (paused) {
					try {
						pauseLock.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
			}
			if (!isStillBound()) {
				return;
			}
			Bitmap bitmap = null;
			BitmapLoadFrom from = BitmapLoadFrom.URI;
			File localFile = localFile(uri);
			if (localFile != null) {
				bitmap = decode(localFile, maxSize);
			} else {
				File cached = getBitmapFileFromDiskCache(uri);
				if (cached.exists()) {
					bitmap = decode(cached, maxSize);
					from = BitmapLoadFrom.DISK_CACHE;
				}
				if (bitmap == null && download(cached)) {
					bitmap = decode(cached, maxSize);
					from = BitmapLoadFrom.URI;
				}
			}
			if (bitmap != null) {
				MEMORY_CACHE.put(memoryKey(uri, config), bitmap);
			}
			final Bitmap result = bitmap;
			final BitmapLoadFrom loadFrom = from;
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (!isStillBound()) {
						return;
					}
					if (result != null) {
						callBack.onLoadCompleted(container, uri, result, config, loadFrom);
					} else {
						callBack.onLoadFailed(container, uri, failedDrawable);
					}
				}
			});
		}

		private boolean isStillBound() {
			return uri.equals(boundUris.get(container));
		}

		/**
		 * Downloads uri into target through a temporary file of this thread (another thread may be
		 * loading the same uri), reporting progress.
		 */
		private boolean download(File target) {
			diskCacheDir.mkdirs();
			File temp = new File(target.getPath() + "." + Thread.currentThread().getId() + ".tmp");
			HttpURLConnection connection = null;
			InputStream in = null;
			OutputStream out = null;
			try {
				connection = (HttpURLConnection) new URL(uri).openConnection();
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return false;
				}
				final long total = connection.getContentLength();
				in = connection.getInputStream();
				out = new FileOutputStream(temp);
				byte[] buffer = new byte[8192];
				long current = 0;
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					current += n;
					progress(total, current, false);
				}
				progress(total, current, true);
				out.close();
				out = null;
				return temp.renameTo(target);
			} catch (IOException e) {
				return false;
			} finally {
				closeQuietly(in);
				closeQuietly(out);
				if (connection != null) {
					connection.disconnect();
				}
				temp.delete();
			}
		}

		/**
		 * At most one progress report each 100 ms, and always the last one.
		 */
		private void progress(final long total, final long current, boolean last) {
			long now = System.currentTimeMillis();
			if (!last && now - lastProgressTime < 100) {
				return;
			}
			lastProgressTime = now;
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (isStillBound()) {
						callBack.onLoading(container, uri, config, total, current);
					}
				}
			});
		}
	}

	private static File localFile(String uri) {
		if (uri.startsWith("file://")) {
			return new File(uri.substring("file://".length()));
		}
		if (uri.startsWith("/")) {
			return new File(uri);
		}
		return null;
	}

	/**
	 * Decodes file, halving it while it stays at least maxSize in both directions.
	 */
	private static Bitmap decode(File file, BitmapSize maxSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (maxSize.getWidth() > 0 && maxSize.getHeight() > 0) {
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getPath(), options);
			int sampleSize = 1;
			while (options.outWidth / (sampleSize * 2) >= maxSize.getWidth()
					&& options.outHeight / (sampleSize * 2) >= maxSize.getHeight()) {
				sampleSize *= 2;
			}
			options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
		}
		return BitmapFactory.decodeFile(file.getPath(), options);
	}

	private static String memoryKey(String uri, BitmapDisplayConfig config) {
		return uri + "#" + config.getBitmapMaxSize();
	}

	private static void removeFromMemory(String uri) {
		String prefix = uri + "#";
		for (String key : MEMORY_CACHE.snapshot().keySet()) {
			if (key.startsWith(prefix)) {
				MEMORY_CACHE.remove(key);
			}
		}
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void closeQuietly(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// nothing left to do with a stream that is being dropped
			}
		}
	}
}
