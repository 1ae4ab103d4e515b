/*
 * Serves a 7 by 5 PNG from an in-process HTTP server and checks that BitmapXUtils puts it on an
 * ImageView, writes it to the disk cache and serves a second request from memory. A counter of
 * server hits shows the network is used once. The first load is asynchronous, so the test pumps
 * the main looper until the callback has recorded where the bitmap came from.
 */
package com.lidroid.xutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BitmapXUtilsTest {

	@Test
	public void imageFromLocalHttpServerEndsUpOnTheViewAndIsCached() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// The image content is blank; only its 7 by 5 size is checked later, width on the first
		// view and height on the second.
		ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
		final byte[] body = png.toByteArray();
		// Atomic because the handler runs on the server's own thread.
		final AtomicInteger hits = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/img.png", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws java.io.IOException {
				hits.incrementAndGet();
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/img.png";
			Application app = RuntimeEnvironment.getApplication();
			BitmapXUtils utils = new BitmapXUtils(app);
			final List<BitmapLoadFrom> froms = new ArrayList<BitmapLoadFrom>();
			DefaultBitmapLoadCallBack<ImageView> callBack = new DefaultBitmapLoadCallBack<ImageView>() {
				@Override
				public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap,
						BitmapDisplayConfig config, BitmapLoadFrom from) {
					// super still sets the bitmap on the view, which the drawable checks below
					// rely on.
					super.onLoadCompleted(container, uri, bitmap, config, from);
					froms.add(from);
				}
			};

			ImageView first = new ImageView(app);
			utils.display(first, url, callBack);
			// Pumps the looper and sleeps 10 ms per round, up to 500 rounds or about five seconds,
			// stopping as soon as a load completes.
			for (int i = 0; i < 500 && froms.isEmpty(); i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			assertEquals(BitmapLoadFrom.URI, froms.get(0));
			assertEquals(7, ((BitmapDrawable) first.getDrawable()).getBitmap().getWidth());
			assertTrue(utils.getBitmapFileFromDiskCache(url).exists());

			ImageView second = new ImageView(app);
			utils.display(second, url, callBack);
			// No pumping here: a memory-cache hit reaches the callback during display itself.
			assertEquals(BitmapLoadFrom.MEMORY_CACHE, froms.get(1));
			assertEquals(5, ((BitmapDrawable) second.getDrawable()).getBitmap().getHeight());
			// The second display never reached the server.
			assertEquals(1, hits.get());
		} finally {
			// Stopped in finally so a failed assertion still frees the port.
			server.stop(0);
		}
	}
}
