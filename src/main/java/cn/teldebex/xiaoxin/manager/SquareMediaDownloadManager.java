/*
 * Downloads FoxMedia items to local storage on a five-thread pool that is created in the
 * constructor, through a lazily created singleton. download adjusts the file name, reports files
 * that already exist through onMediaAlreadyExist, and otherwise submits a Task. A Task makes two
 * GET requests: the first gives the content length passed to onFileDownloadListener, and the
 * second, sent with a User-Agent header, streams the body to storage through FileUtils. Errors are
 * printed and not passed to any listener. destroy shuts down and clears the pool, and download
 * creates a new one.
 */
package cn.teldebex.xiaoxin.manager;

import android.content.Context;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.model.FoxMedia;
import com.cysano.foxutils.tool.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class SquareMediaDownloadManager {

	private FileUtils.OnFileDownloadListener onFileDownloadListener;
	private FileUtils.OnFileSaveListener onFileSaveListener;

	private static SquareMediaDownloadManager mediaDownloadManager;

	private ExecutorService pool;
	private HttpClient httpClient;
	private OnMediaDownloadListener onMediaDownloadListener;

	private SquareMediaDownloadManager(Context context) {
		pool = Executors.newFixedThreadPool(5);
	}

	/**
	 * Only the first call creates the instance; later context arguments are ignored.
	 */
	public static SquareMediaDownloadManager getInstance(Context context) {
		if (mediaDownloadManager == null) {
			mediaDownloadManager = new SquareMediaDownloadManager(context);
		}
		return mediaDownloadManager;
	}

	/**
	 * 开始下载
	 * 
	 * @param foxMedia
	 */
	public void download(FoxMedia foxMedia) {
		File file = getDownloadFile(foxMedia);
		if (file.exists()) {
			if (onMediaDownloadListener != null) {
				onMediaDownloadListener.onMediaAlreadyExist(foxMedia);
			}
		} else {
			if (pool == null) {
				pool = Executors.newFixedThreadPool(5);
			}
			pool.submit(new Task(foxMedia));
		}
	}

	/**
	 * Splits the name on dots. With exactly two parts, the second part is replaced by the suffix:
	 * "clip.avi" with suffix "mp4" becomes "clip.mp4". Any other count appends the suffix, so
	 * "a.b.c" becomes "a.b.c.mp4" and "clip" becomes "clip.mp4".
	 */
	private File getDownloadFile(FoxMedia foxMedia) {
		String currentFileSavePath = foxMedia.getFilePath();
		String currentFileSaveName = foxMedia.getFileName();
		if (StringUtils.isEmpty(currentFileSaveName)) {
			currentFileSaveName = foxMedia.getId();
		}
		String [] strs= currentFileSaveName.split("[.]");
		if(strs!=null&&strs.length==2){
			currentFileSaveName = strs[0] + "." + foxMedia.suffix;
		}else{
			currentFileSaveName = currentFileSaveName + "." + foxMedia.suffix;
		}
		

		foxMedia.setFileName(currentFileSaveName);
		// The path and file name are joined directly, with no separator added.
		foxMedia.setUri(currentFileSavePath + foxMedia.getFileName());
		return new File(foxMedia.getUri());
	}

	/**
	 * 取消下载
	 * 
	 * @param index
	 */
	public void cancelDownload(int index) {
	
	}

	public void start() {
	}

	/**
	 * pool is null after destroy until the next download, so isStop and stop need a live pool.
	 */
	public boolean isStop() {
		return pool.isShutdown();
	}

	/**
	 * 停止所有任务
	 */
	public void stop() {
		pool.shutdown();
	}

	/**
	 * 销毁下载管理器
	 */
	public void destroy() {
		// shutdown lets queued tasks run but accepts no new ones.
		pool.shutdown();
		pool = null;
		if (httpClient != null) {
			httpClient.getConnectionManager().shutdown();
		}
	}

	public void setOnMediaDownloadListener(
			OnMediaDownloadListener onMediaDownloadListener) {
		this.onMediaDownloadListener = onMediaDownloadListener;
	}

	public SquareMediaDownloadManager setOnFileDownloadListener(
			FileUtils.OnFileDownloadListener onFileDownloadListener) {
		this.onFileDownloadListener = onFileDownloadListener;
		return this;
	}

	public SquareMediaDownloadManager setOnFileSaveListener(
			FileUtils.OnFileSaveListener onFileSaveListener) {
		this.onFileSaveListener = onFileSaveListener;
		return this;
	}

	class Task implements Runnable {
		private FoxMedia foxMedia;
		private String url;
		private String savePath;
		private String saveName;
		private long totalLength;
		private long downloadedLength;

		public Task(FoxMedia foxMedia) {
			this(foxMedia.getUrl(), foxMedia.getFilePath(),
					foxMedia.getFileName());
			this.foxMedia = foxMedia;
		}

		public Task(String url, String savePath, String saveName) {
			this.url = url;
			this.savePath = savePath;
			this.saveName = saveName;
			File dir = new File(savePath);
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
			}
		}

		@Override
		public void run() {
			// This local client shadows the manager's httpClient field, so destroy does not reach
			// it.
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url);
			HttpResponse httpResponse = null;
			try {
				httpResponse = httpClient.execute(httpGet);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (httpResponse != null) {
				HttpEntity httpEntity = httpResponse.getEntity();
				// The first response's status is not checked, and its length may be -1 when
				// unknown.
				totalLength = httpEntity.getContentLength();
				if (onFileDownloadListener != null) {
					onFileDownloadListener.onFileDownloading(totalLength);
				}

				// 第一次请求只用于获取文件长度，重新请求以读取内容
				httpClient.getConnectionManager().shutdown();
				// The first client is closed above, and a new client makes the second request,
				// which reads the body.
				httpClient = new DefaultHttpClient();
				HttpGet httpGet1 = new HttpGet(url);
				httpGet1.addHeader("User-Agent",
						"Mozilla/5.0 (compatible; MSIE 7.0; Windows NT 5.1)");
				try {
					httpResponse = httpClient.execute(httpGet1);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Only a 200 response on the second request goes on to read and save the body.
				if (httpResponse != null
						&& httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					httpEntity = httpResponse.getEntity();
					InputStream in = null;
					try {
						in = httpEntity.getContent();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (in != null) {
						try {
							FileUtils.persistFileToSdCard(savePath, saveName,
									in, onFileSaveListener);
							// The success callback is skipped when pool is null, so a task that
							// finishes after destroy reports nothing.
							if (onMediaDownloadListener != null && pool != null) {
								onMediaDownloadListener
										.onMediaDownloaded(foxMedia);
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

				}

			}
			// Closes whichever client is current: the second one when it was created, otherwise
			// the first.
			httpClient.getConnectionManager().shutdown();

		}
	}

	/**
	 * 下载监听器接口
	 */
	public interface OnMediaDownloadListener {
		/** 下载完成 */
		void onMediaDownloaded(FoxMedia foxMedia);

		/** 媒体已经存在 */
		void onMediaAlreadyExist(FoxMedia foxMedia);

	}
}
