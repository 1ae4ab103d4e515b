package cn.teldebex.xiaoxin.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures from their address for banners and market lists. A picture loaded before comes
 * back at once from memory; otherwise downloadImage returns null, loads it in the background and
 * hands it to the listener on the main thread.
 */
public class ImageDownLoader {

	public interface onImageLoaderListener {
		void onImageLoader(Bitmap bitmap, String url);
	}

	private static LruCache<String, Bitmap> memoryCache;
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);

	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageDownLoader(Context context) {
		synchronized (ImageDownLoader.class) {
			if (memoryCache == null) {
				// An eighth of the heap, counted in kilobytes.
				int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
				memoryCache = new LruCache<String, Bitmap>(cacheSize) {
					@Override
					protected int sizeOf(String key, Bitmap value) {
						return value.getRowBytes() * value.getHeight() / 1024;
					}
				};
			}
		}
	}

	/**
	 * Returns the cached picture, or null when it has to be loaded; the listener then gets the
	 * picture, or null when it could not be loaded.
	 */
	public Bitmap downloadImage(final String url, final onImageLoaderListener listener) {
		Bitmap cached = memoryCache.get(url);
		if (cached != null) {
			return cached;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = load(url);
				if (bitmap != null) {
					memoryCache.put(url, bitmap);
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onImageLoader(bitmap, url);
					}
				});
			}
		});
		return null;
	}

	private Bitmap load(String url) {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			InputStream in = con.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}
}
