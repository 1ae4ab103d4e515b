/*
 * Runs HttpUtils against an in-process HTTP server on a free loopback port whose handler echoes
 * each request's method, Content-Type header, raw query and body, so each test can assert exactly
 * what was sent. setUp starts a fresh server and points an HttpUtils at it, and tearDown stops it.
 * The tests cover URL building with raw parameter values, form and multipart posts with progress
 * reporting, and the exception messages for an error status and for an unreachable server.
 */
package com.cysano.foxutils.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import cn.teldebex.mjju.R;

import com.cysano.foxutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBackHandler;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpUtilsTest {

	private HttpServer server;
	private String base;
	private Context context;
	private HttpUtils http;

	/** Answers "METHOD content-type|query|body"; /fail answers 500. */
	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port; the bound port is read back into base once the
		// server has started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws java.io.IOException {
				InputStream in = ex.getRequestBody();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int n;
				while ((n = in.read(buf)) != -1) {
					body.write(buf, 0, n);
				}
				// A missing header or query is concatenated as the text null, so a GET with query
				// q and no body answers "GET null|q|".
				String answer = ex.getRequestMethod() + " "
						+ ex.getRequestHeaders().getFirst("Content-Type") + "|"
						+ ex.getRequestURI().getRawQuery() + "|" + body.toString("UTF-8");
				byte[] bytes = answer.getBytes("UTF-8");
				// Only the path /fail gets status 500; every other path gets 200 with the echo as
				// body, its length given up front.
				ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/fail") ? 500 : 200,
						bytes.length);
				OutputStream out = ex.getResponseBody();
				out.write(bytes);
				out.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		context = RuntimeEnvironment.getApplication();
		http = new HttpUtils();
		http.setHost(base);
		http.setContext(context);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void getSendsRawParamsAndSharesHost() throws Exception {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("token", "AB&timestamp=2014-01-01");
		params.put("skip", null);
		params.put("page", 2);
		// The host comes from a second, new HttpUtils, so matching base shows that setHost on one
		// instance is seen by another.
		String url = http.formatUrl(new HttpUtils().getHost() + "list", params);
		// Values go into the URL unencoded, so the ampersand inside the token value splits it on
		// the server; the null-valued skip entry is dropped and insertion order is kept.
		assertEquals(base + "list?token=AB&timestamp=2014-01-01&page=2", url);
		assertEquals("GET null|token=AB&timestamp=2014-01-01&page=2|",
				http.httpGetForString(context, url));
	}

	@Test
	public void postFormAndMultipart() throws Exception {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("msg", "a b&c");
		params.put("n", 5);
		// Form posts are URL-encoded: the space becomes + and the ampersand becomes %26.
		assertEquals("POST application/x-www-form-urlencoded; charset=UTF-8|null|msg=a+b%26c&n=5",
				http.httpPostForString(context, base + "form", params));

		File file = File.createTempFile("voice", ".amr");
		FileOutputStream out = new FileOutputStream(file);
		out.write("AMRDATA".getBytes("UTF-8"));
		out.close();
		Map<String, File> files = new LinkedHashMap<String, File>();
		// The map key becomes the part's field name, while the list supplies the filename sent for
		// that part.
		files.put(file.getPath(), file);
		String result = http.httpPostForString(context, base + "up", params, files,
				Arrays.asList("memo.amr"));
		assertTrue(result, result.startsWith("POST multipart/form-data; boundary="));
		assertTrue(result, result.contains("name=\"msg\"\r\n\r\na b&c\r\n"));
		assertTrue(result, result.contains("name=\"" + file.getPath()
				+ "\"; filename=\"memo.amr\"\r\nContent-Type: application/octet-stream\r\n\r\nAMRDATA\r\n"));

		// Holds the last total and current byte counts the callback was given.
		final long[] progress = new long[2];
		Job job = new Job();
		result = http.postWithProgress(base + "up", params, files, new RequestCallBackHandler() {
			@Override
			public boolean updateProgress(long total, long current, boolean forceUpdateUI) {
				progress[0] = total;
				progress[1] = current;
				return true;
			}
		}, job);
		// The echoed body starts after the "|null|" that stands for the missing query; its UTF-8
		// length is the multipart size, which the job's total and the final progress values must
		// all equal.
		int bodyLength = result.substring(result.indexOf("|null|") + 6).getBytes("UTF-8").length;
		assertEquals(bodyLength, job.total);
		assertEquals(bodyLength, progress[0]);
		assertEquals(bodyLength, progress[1]);
	}

	@Test
	public void errorStatusAndNoServerThrowHttpException() throws Exception {
		try {
			http.httpGetForString(context, base + "fail");
			fail();
		} catch (HttpException e) {
			assertEquals(context.getString(R.string.msg_server_errror), e.getMessage());
		}
		// With the server stopped the connection itself fails, which is reported with a different
		// message from the 500 case.
		server.stop(0);
		try {
			http.httpPostForString(context, base + "gone", null);
			fail();
		} catch (HttpException e) {
			assertEquals(context.getString(R.string.ex_network_error), e.getMessage());
		}
	}

	public static class Job {
		long total;

		public void setTotalSize(long total) {
			this.total = total;
		}
	}
}
