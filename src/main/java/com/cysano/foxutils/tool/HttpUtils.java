/*
 * Sends HTTP GET and POST requests over HttpURLConnection and returns the response body as a UTF-8
 * string or, for images, a decoded Bitmap. Each request opens its own connection through
 * openConnection, writes a body if there is one, hands the connection to readResponse or
 * checkStatus, and disconnects in a finally block. IOExceptions become HttpException through
 * networkError, and non-2xx statuses through checkStatus; both build the exception in
 * newException. The host is a static field shared by every instance, while the Context used for
 * network checks and for requests made without a Context is set per instance.
 */
package com.cysano.foxutils.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import cn.teldebex.mjju.R;

import com.cysano.foxutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBackHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * HTTP客户端。
 * <p>
 * A status outside 2xx and a failed connection both throw HttpException. POST bodies are UTF-8:
 * form encoded without files, multipart with files, where each file is a part named by its map key.
 */
public class HttpUtils {

	public static final String TAG = "FoxUtils-HttpUtils";

	/**
	 * Timeouts in milliseconds: 15 seconds to connect here, 60 seconds for each read below.
	 */
	private static final int CONNECT_TIMEOUT = 15 * 1000;

	private static final int READ_TIMEOUT = 60 * 1000;

	private static final String CHARSET = "UTF-8";

	/**
	 * Multipart lines end in CRLF, and its 2 bytes are counted into the fixed content length for
	 * every file part.
	 */
	private static final String LINE_END = "\r\n";

	/**
	 * 服务器地址，以"/"结尾。所有实例共用：配置文件中httpUtils bean的host属性设置它，
	 * new HttpUtils()得到的实例也使用它。
	 */
	private static String host;

	/**
	 * 判断网络类型及没有传入Context的请求使用
	 */
	private Context context;

	public String getHost() {
		return host;
	}

	/**
	 * Writes the static field, so setting the host on any instance changes it for all instances.
	 */
	public void setHost(String host) {
		HttpUtils.host = host;
	}

	public void setContext(Context context) {
		// Keeps the application context rather than the one passed in; the argument must not be
		// null.
		this.context = context.getApplicationContext();
	}

	/**
	 * 把参数原样(不编码)拼接到URL后，值为null的参数不拼接。需要编码的值由调用者编码。
	 */
	public String formatUrl(String url, Map<String, Object> params) {
		StringBuilder builder = new StringBuilder(url);
		// Uses '&' when the url already has a query, e.g. "a?x=1" with {b=2, c=null} gives
		// "a?x=1&b=2", while "a" with {b=2, d=3} gives "a?b=2&d=3" in the map's iteration order.
		char separator = url.indexOf('?') < 0 ? '?' : '&';
		if (params != null) {
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				if (entry.getValue() == null) {
					continue;
				}
				builder.append(separator).append(entry.getKey()).append('=')
						.append(entry.getValue());
				separator = '&';
			}
		}
		return builder.toString();
	}

	/**
	 * 当前网络类型：-1没有网络，1为WiFi(ConnectivityManager.TYPE_WIFI)，其他为移动网络等
	 * (ConnectivityManager的类型值)
	 */
	public int getNetworkType() {
		// Requires setContext to have been called first, because it reads the instance context,
		// not a parameter.
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// A network that exists but is not connected counts as no network.
		if (info == null || !info.isConnected()) {
			return -1;
		}
		return info.getType();
	}

	public String httpGetForString(Context context, String url)
			throws HttpException {
		HttpURLConnection conn = null;
		try {
			conn = openConnection(url);
			conn.setRequestMethod("GET");
			// readResponse checks the status first, so a non-2xx reply throws HttpException
			// instead of returning its body.
			return readResponse(context, conn, url);
		} catch (IOException e) {
			throw networkError(context, url, e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 表单POST，params可以为null
	 */
	public String httpPostForString(Context context, String url,
			Map<String, Object> params) throws HttpException {
		return httpPostForString(context, url, params, null, null);
	}

	/**
	 * files为空时是表单POST，否则是multipart，文件名取自文件本身
	 */
	public String httpPostForString(Context context, String url,
			Map<String, Object> params, Map<String, File> files)
			throws HttpException {
		return httpPostForString(context, url, params, files, null);
	}

	/**
	 * fileNames按files的顺序给出上传时使用的文件名，缺少时取自文件本身
	 */
	public String httpPostForString(Context context, String url,
			Map<String, Object> params, Map<String, File> files,
			List<String> fileNames) throws HttpException {
		// A null or empty files map falls back to a form POST, so fileNames is ignored in that
		// case.
		if (files == null || files.isEmpty()) {
			return postForm(context, url, params);
		}
		return postMultipart(context, url, params, files, fileNames, null,
				null);
	}

	/**
	 * multipart上传，上传过程中把进度报告给handler；handler返回false时停止上传并抛出HttpException。
	 * 报告进度之前，如果job有setTotalSize(long)方法，先用它设置请求体的总长度。
	 */
	public String postWithProgress(String url, Map<String, Object> params,
			Map<String, File> files, RequestCallBackHandler handler, Object job)
			throws HttpException {
		// Uses the instance context because this overload takes none; if setContext was never
		// called, newException falls back to detail text.
		return postMultipart(context, url, params, files, null, handler, job);
	}

	/**
	 * 下载图片，不是图片时返回null
	 */
	public Bitmap getNetBitmap(String url) throws HttpException {
		HttpURLConnection conn = null;
		try {
			conn = openConnection(url);
			// The status is checked before decoding, so an error page such as a 404 throws instead
			// of being fed to the decoder.
			checkStatus(context, conn, url);
			InputStream in = conn.getInputStream();
			try {
				// decodeStream returns null when the bytes are not an image, and that null is
				// passed on to the caller.
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw networkError(context, url, e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private String postForm(Context context, String url,
			Map<String, Object> params) throws HttpException {
		HttpURLConnection conn = null;
		try {
			StringBuilder body = new StringBuilder();
			if (params != null) {
				for (Map.Entry<String, Object> entry : params.entrySet()) {
					if (entry.getValue() == null) {
						continue;
					}
					if (body.length() > 0) {
						body.append('&');
					}
					// Null values are skipped, and keys and values are URL-encoded as UTF-8, e.g.
					// "a b" becomes "a+b".
					body.append(URLEncoder.encode(entry.getKey(), CHARSET))
							.append('=')
							.append(URLEncoder.encode(
									String.valueOf(entry.getValue()), CHARSET));
				}
			}
			// The body is encoded before connecting so its exact byte length is known, because
			// fixed-length streaming requires exactly that many bytes to be written.
			byte[] bytes = body.toString().getBytes(CHARSET);
			conn = openConnection(url);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=" + CHARSET);
			conn.setFixedLengthStreamingMode(bytes.length);
			OutputStream out = conn.getOutputStream();
			try {
				out.write(bytes);
			} finally {
				out.close();
			}
			return readResponse(context, conn, url);
		} catch (IOException e) {
			throw networkError(context, url, e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private String postMultipart(Context context, String url,
			Map<String, Object> params, Map<String, File> files,
			List<String> fileNames, RequestCallBackHandler handler, Object job)
			throws HttpException {
		// The random UUID makes the boundary unlikely to occur inside any part; it is 12 + 36 = 48
		// characters long.
		String boundary = "----FoxUtils" + UUID.randomUUID().toString();
		HttpURLConnection conn = null;
		try {
			// Each file is sent as its head, its content, then a line end. The heads are built
			// first so that the whole length is known before sending.
			StringBuilder paramPart = new StringBuilder();
			if (params != null) {
				for (Map.Entry<String, Object> entry : params.entrySet()) {
					if (entry.getValue() == null) {
						continue;
					}
					// Parameter values are written with their toString and are not encoded.
					paramPart.append("--").append(boundary).append(LINE_END)
							.append("Content-Disposition: form-data; name=\"")
							.append(entry.getKey()).append('"').append(LINE_END)
							.append(LINE_END).append(entry.getValue())
							.append(LINE_END);
				}
			}
			byte[] paramBytes = paramPart.toString().getBytes(CHARSET);
			List<File> fileList = new ArrayList<File>();
			List<byte[]> fileHeads = new ArrayList<byte[]>();
			int i = 0;
			for (Map.Entry<String, File> entry : files.entrySet()) {
				File file = entry.getValue();
				// The name comes from fileNames at the same position in the files map's iteration
				// order; a missing or null entry falls back to File.getName().
				String fileName = fileNames != null && i < fileNames.size()
						&& fileNames.get(i) != null ? fileNames.get(i) : file
						.getName();
				String head = "--" + boundary + LINE_END
						+ "Content-Disposition: form-data; name=\""
						+ entry.getKey() + "\"; filename=\"" + fileName + "\""
						+ LINE_END + "Content-Type: application/octet-stream"
						+ LINE_END + LINE_END;
				fileList.add(file);
				fileHeads.add(head.getBytes(CHARSET));
				i++;
			}
			byte[] lineEnd = LINE_END.getBytes(CHARSET);
			byte[] end = ("--" + boundary + "--" + LINE_END).getBytes(CHARSET);
			// Example: 120 parameter bytes, a 150-byte head, a 1000-byte file, the 2-byte line end
			// and the 54-byte closing line ("--" + 48 + "--" + CRLF) give 1326.
			long total = paramBytes.length + end.length;
			for (int j = 0; j < fileList.size(); j++) {
				// File.length() is read once here, so each file must keep that size until it is
				// streamed or the fixed length will not match.
				total += fileHeads.get(j).length + fileList.get(j).length()
						+ lineEnd.length;
			}

			// The total size is set only when progress is reported, and before the connection is
			// opened.
			if (handler != null) {
				setTotalSize(job, total);
			}
			conn = openConnection(url);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + boundary);
			// Fixed-length mode streams the body without buffering it all, and requires exactly
			// total bytes to be written.
			conn.setFixedLengthStreamingMode(total);
			OutputStream out = conn.getOutputStream();
			try {
				// Counting starts at the parameter bytes, which are sent in one write before any
				// progress is reported.
				long written = paramBytes.length;
				out.write(paramBytes);
				byte[] buffer = new byte[8192];
				for (int j = 0; j < fileList.size(); j++) {
					out.write(fileHeads.get(j));
					written += fileHeads.get(j).length;
					InputStream in = new FileInputStream(fileList.get(j));
					try {
						int len;
						while ((len = in.read(buffer)) != -1) {
							out.write(buffer, 0, len);
							written += len;
							// A false return stops the upload mid-file by throwing; the finally
							// blocks still close the file, the output stream and the connection.
							if (handler != null
									&& !handler.updateProgress(total, written,
											false)) {
								throw new HttpException("Upload stopped: " + url);
							}
						}
					} finally {
						in.close();
					}
					out.write(lineEnd);
					written += lineEnd.length;
				}
				out.write(end);
				written += end.length;
				// The final report comes after the closing boundary and passes true; when every
				// file read matches its length, written equals total here, and the return value is
				// not checked.
				if (handler != null) {
					handler.updateProgress(total, written, true);
				}
			} finally {
				out.close();
			}
			return readResponse(context, conn, url);
		} catch (IOException e) {
			throw networkError(context, url, e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void setTotalSize(Object job, long total) {
		if (job == null) {
			return;
		}
		try {
			// Reflection lets any job type with a public setTotalSize(long) take the size, since
			// getMethod finds only public methods; other failures are printed and the upload goes
			// on.
			job.getClass().getMethod("setTotalSize", long.class)
					.invoke(job, total);
		} catch (NoSuchMethodException e) {
			// A job without a total size only receives the progress.
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private HttpURLConnection openConnection(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url)
				.openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		// Caching is turned off so every request reaches the server.
		conn.setUseCaches(false);
		return conn;
	}

	private void checkStatus(Context context, HttpURLConnection conn,
			String url) throws IOException, HttpException {
		int status = conn.getResponseCode();
		// Integer division keeps only the hundreds digit: 200 and 299 pass, while 199, 304 and 500
		// throw.
		if (status / 100 != 2) {
			Log.e(TAG, "HTTP " + status + ": " + url);
			throw newException(context, R.string.msg_server_errror, "HTTP "
					+ status + ": " + url);
		}
	}

	private String readResponse(Context context, HttpURLConnection conn,
			String url) throws IOException, HttpException {
		checkStatus(context, conn, url);
		InputStream in = conn.getInputStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			// The whole body is buffered in memory and decoded as UTF-8 whatever charset the
			// response declares.
			return out.toString(CHARSET);
		} finally {
			in.close();
		}
	}

	private HttpException networkError(Context context, String url,
			IOException e) {
		Log.e(TAG, "Request failed: " + url, e);
		// The full exception is logged, but the thrown message is the resource text when a Context
		// is known and the IOException's message only otherwise.
		return newException(context, R.string.ex_network_error,
				e.getMessage());
	}

	/**
	 * 消息取自字符串资源；没有Context时使用detail
	 */
	private HttpException newException(Context context, int resId,
			String detail) {
		// The request's Context is preferred, then the instance one; with neither, the exception
		// carries the detail text.
		if (context == null) {
			context = this.context;
		}
		if (context == null) {
			return new HttpException(detail);
		}
		return new HttpException(resId, context);
	}

}
