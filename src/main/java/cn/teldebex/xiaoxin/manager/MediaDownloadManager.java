/*
 * Downloads media to local storage with Apache HttpClient. XmppMsg downloads run one at a time on
 * a single-thread executor, and FoxMedia downloads run on a five-thread pool; both are created
 * lazily and shut down by destroy. Both download overloads call onMediaAlreadyExist and do nothing
 * else when the target file is already on disk. Each Task checks that the target file stays inside
 * its save directory, sends a GET, streams the body to storage through FileUtils, and reports
 * success through OnMediaDownloadListener. Failures are reported only when that listener is also
 * an OnVoiceDownloadListener.
 */
package cn.teldebex.xiaoxin.manager;

import android.content.Context;

import cn.teldebex.xiaoxin.chat.ChatModel;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.service.xmpp.XmppMsg;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.model.FoxMedia;
import com.cysano.foxutils.tool.FileUtils;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MediaDownloadManager {

	private FileUtils.OnFileDownloadListener onFileDownloadListener;
	private FileUtils.OnFileSaveListener onFileSaveListener;

	private static final String TAG = "MediaDownloadManager";
	private static MediaDownloadManager mediaDownloadManager;

	private ExecutorService pool;
	private ExecutorService singleThread;
	private HttpClient httpClient;
	private OnMediaDownloadListener onMediaDownloadListener;
	private onFilesListener onFilesListener;

	public void setOnFilesListener(onFilesListener onFilesListener) {
		this.onFilesListener = onFilesListener;
	}

	public interface onFilesListener {
		public void onFileDownloadStart(String uuid);
	}

	/**
	 * Null until the first XmppMsg download, and null again after destroy.
	 */
	public ExecutorService getXmppFileLoader() {
		return singleThread;
	}

	private MediaDownloadManager(Context context) {
	}

	/**
	 * Builds a fresh manager on every call and overwrites the static field, so callers do not
	 * share listeners or executors; the context argument is not used.
	 */
	public static MediaDownloadManager getInstance(Context context) {
		mediaDownloadManager = new MediaDownloadManager(context);
		return mediaDownloadManager;
	}

	/**
	 * Returns null when the message's local path names an existing file; otherwise it returns the
	 * task's future, so the caller can wait on it or cancel it. An empty local path skips the
	 * existence check.
	 */
	public Future<?> download(XmppMsg xMsg) {
		if (!StringUtils.isEmpty(xMsg.getLocalPath())) {
			File file = new File(xMsg.getLocalPath());
			if (file.exists()) {
				if (onMediaDownloadListener != null) {
					onMediaDownloadListener.onMediaAlreadyExist(xMsg);
				}
				return null;
			}
		}
		if (singleThread == null) {
			singleThread = Executors.newSingleThreadExecutor();
		}
		return singleThread.submit(new Task(xMsg));

	}

	/**
	 * 开始下载
	 * 
	 * @param foxMedia
	 */
	public void download(FoxMedia foxMedia) {
		// getDownloadFile rewrites the media's file name and uri before this check, so the Task
		// later saves the file under the adjusted name.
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
	 * Replaces the part after the last dot with the media suffix. For example, "photo.v1.png" with
	 * suffix "jpg" becomes "photo.v1.jpg", and "abc" becomes "abc.jpg". An empty name falls back
	 * to the id. The path and name are joined with no separator added.
	 */
	private File getDownloadFile(FoxMedia foxMedia) {
		String currentFileSavePath = foxMedia.getFilePath();
		String currentFileSaveName = foxMedia.getFileName();
		if (StringUtils.isEmpty(currentFileSaveName)) {
			currentFileSaveName = foxMedia.getId();
		}
		if (currentFileSaveName.lastIndexOf(".") > -1) {
			currentFileSaveName = currentFileSaveName
					.substring(0, currentFileSaveName.lastIndexOf("."))
					+ "." + foxMedia.suffix;
		} else {
			currentFileSaveName = currentFileSaveName + "." + foxMedia.suffix;
		}

		foxMedia.setFileName(currentFileSaveName);
		foxMedia.setUri(currentFileSavePath + foxMedia.getFileName());
		return new File(foxMedia.getUri());
	}

	/**
	 * 取消下载
	 * 
	 * @param index
	 */
	public void cancelDownload(int index) {
		// The index is ignored; this shuts down both executors and the stored client, so it
		// affects every download, not just one.
		destroy();
	}

	public void start() {
	}

	/**
	 * pool exists only after a FoxMedia download and before destroy, so isStop and stop need a
	 * download first and no destroy in between.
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
		// shutdown lets already-submitted tasks finish but accepts no new ones; clearing the field
		// makes the next download create a new executor.
		if (pool != null) {
			pool.shutdown();
			pool = null;
		}
		if (singleThread != null) {
			singleThread.shutdown();
			singleThread = null;
		}
		// httpClient holds only the client of the most recently started task, so only that
		// client's connections are closed here.
		if (httpClient != null) {
			httpClient.getConnectionManager().shutdown();
		}
	}

	public void setOnMediaDownloadListener(
			OnMediaDownloadListener onMediaDownloadListener) {
		this.onMediaDownloadListener = onMediaDownloadListener;
	}

	public MediaDownloadManager setOnFileDownloadListener(
			FileUtils.OnFileDownloadListener onFileDownloadListener) {
		this.onFileDownloadListener = onFileDownloadListener;
		return this;
	}

	public MediaDownloadManager setOnFileSaveListener(
			FileUtils.OnFileSaveListener onFileSaveListener) {
		this.onFileSaveListener = onFileSaveListener;
		return this;
	}

	class Task implements Runnable {
		private FoxMedia foxMedia;
		private XmppMsg voiceMsg;
		private String url;
		private String savePath;
		private String saveName;
		private long totalLength;
		/**
		 * taskAction decides whether foxMedia or voiceMsg is passed to the listener callbacks.
		 */
		private int taskAction; // 0是普通文件下载,1是语音下载

		public Task(FoxMedia foxMedia) {
			this(foxMedia.getUrl(), foxMedia.getFilePath(),
					foxMedia.getFileName());
			this.foxMedia = foxMedia;
			taskAction = 0;
		}

		public Task(XmppMsg voiceMsg) {
			// Voice messages are always saved in the directory from Constants.buildAudioPath,
			// under the message's name.
			this(voiceMsg.getSource(), Constants.buildAudioPath(),
					voiceMsg.getName());
			this.voiceMsg = voiceMsg;
			taskAction = 1;
		}

		/**
		 * The save directory is created here, on the thread that builds the task, before the task
		 * runs.
		 */
		public Task(String url, String savePath, String saveName) {
			this.url = url;
			this.savePath = savePath;
			this.saveName = saveName;
			File dir = new File(savePath);
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
			}
		}

		/**
		 * Resolves both paths to canonical form and requires the target to start with the base
		 * path plus a separator. Example: base /sdcard/a with name "../b.mp3" resolves to
		 * /sdcard/b.mp3, which fails the "/sdcard/a/" prefix. The added separator keeps
		 * "/sdcard/ab/x" from matching base "/sdcard/a". A null name passes, and an IOException
		 * fails the check.
		 */
		private boolean isInsideSaveDir() {
			if (saveName == null) {
				return true;
			}
			try {
				File base = new File(savePath).getCanonicalFile();
				File target = new File(base, saveName).getCanonicalFile();
				String basePath = base.getPath();
				String prefix = basePath.endsWith(File.separator) ? basePath
						: basePath + File.separator;
				return target.getPath().startsWith(prefix);
			} catch (IOException e) {
				return false;
			}
		}

		@Override
		public void run() {

			// The start callback fires only for XmppMsg tasks, and it fires before the name check.
			if (onFilesListener != null && voiceMsg != null) {
				onFilesListener.onFileDownloadStart(voiceMsg.getUuid());
			}
			if (!isInsideSaveDir()) {
				LogUtils.e("Invalid file name: " + saveName);
				if (onMediaDownloadListener instanceof OnVoiceDownloadListener) {
					OnVoiceDownloadListener onVoiceDownloadListener = (OnVoiceDownloadListener) onMediaDownloadListener;
					if (taskAction == 0) {
						onVoiceDownloadListener.onVoiceDownloadFailed(foxMedia);
					} else {
						onVoiceDownloadListener
								.onVoiceDownloadFailed(voiceMsg);
					}
				}
				return;
			}
			HttpClient client = new DefaultHttpClient();
			// The client is stored in the manager so destroy can close it.
			httpClient = client;
			HttpResponse httpResponse = null;
			HttpGet httpGet = new HttpGet(url);
			httpGet.addHeader("User-Agent",
					"Mozilla/5.0 (compatible; MSIE 7.0; Windows NT 5.1)");
			try {
				httpResponse = client.execute(httpGet);
			} catch (IOException e1) {
				LogUtils.e(e1.getMessage());
				client.getConnectionManager().shutdown();
				// If the listener is not a voice listener, execution continues to the
				// null-response check below, which returns.
				if (onMediaDownloadListener instanceof OnVoiceDownloadListener) {
					OnVoiceDownloadListener onVoiceDownloadListener = (OnVoiceDownloadListener) onMediaDownloadListener;
					if (taskAction == 0) {
						onVoiceDownloadListener.onVoiceDownloadFailed(foxMedia);
					} else {
						onVoiceDownloadListener
								.onVoiceDownloadFailed(voiceMsg);
					}
					return;
				}

			}
			if (httpResponse == null) {
				return;
			}
			// A non-200 response aborts the request and closes the client without notifying a
			// plain OnMediaDownloadListener.
			if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				httpGet.abort();
				client.getConnectionManager().shutdown();
				if (onMediaDownloadListener instanceof OnVoiceDownloadListener) {
					OnVoiceDownloadListener onVoiceDownloadListener = (OnVoiceDownloadListener) onMediaDownloadListener;
					if (taskAction == 0) {
						onVoiceDownloadListener.onVoiceDownloadFailed(foxMedia);
					} else {
						onVoiceDownloadListener
								.onVoiceDownloadFailed(voiceMsg);
					}
					return;
				}
				return;
			}
			HttpEntity httpEntity = httpResponse.getEntity();
			// HttpEntity reports -1 when the length is unknown, and that value is passed on as is.
			totalLength = httpEntity.getContentLength();
			if (onFileDownloadListener != null) {
				onFileDownloadListener.onFileDownloading(totalLength);
			}
			InputStream in = null;
			try {
				in = httpEntity.getContent();

			} catch (IOException e) {
				LogUtils.e(e.getMessage());
			}

			// If the stream is null and the listener is not a voice listener, nothing is reported
			// and the code only closes the connection at the end.
			if (in == null && onMediaDownloadListener instanceof OnVoiceDownloadListener) {
				OnVoiceDownloadListener onVoiceDownloadListener = (OnVoiceDownloadListener) onMediaDownloadListener;
				if (taskAction == 0) {
					onVoiceDownloadListener.onVoiceDownloadFailed(foxMedia);
				} else {
					onVoiceDownloadListener
							.onVoiceDownloadFailed(voiceMsg);
				}
			} else if (in != null) {

				try {
					// 语音消息保存时不回调保存监听器
					if (voiceMsg != null
							&& ChatModel.TYPE_VOICE == voiceMsg
									.getMessageType()) {
						FileUtils.persistFileToSdCard(savePath, saveName, in,
								null);
					} else {
						FileUtils.persistFileToSdCard(savePath, saveName, in,
								onFileSaveListener);
					}

				} catch (IOException e) {
					client.getConnectionManager().shutdown();
					if (onMediaDownloadListener instanceof OnVoiceDownloadListener) {
						OnVoiceDownloadListener onVoiceDownloadListener = (OnVoiceDownloadListener) onMediaDownloadListener;
						if (taskAction == 0) {
							onVoiceDownloadListener
									.onVoiceDownloadFailed(foxMedia);
						} else {
							onVoiceDownloadListener
									.onVoiceDownloadFailed(voiceMsg);
						}
						return;
					}
					return;
				}
				// Success is reported only after persistFileToSdCard returns without throwing.
				if (onMediaDownloadListener != null) {
					if (taskAction == 0) {
						onMediaDownloadListener.onMediaDownloaded(foxMedia);
					} else {
						onMediaDownloadListener.onMediaDownloaded(voiceMsg);
					}

				}
			}
			// Closes the connection on every path that reaches the end of run.
			client.getConnectionManager().shutdown();

		}
	}

	/**
	 * 下载监听器接口
	 */
	public interface OnMediaDownloadListener<T> {
		/** 下载完成 */
		void onMediaDownloaded(T t);

		/** 媒体已经存在 */
		void onMediaAlreadyExist(T t);
	}

	/**
	 * Adds a failure callback; Task checks for this type with instanceof before calling it.
	 */
	public interface OnVoiceDownloadListener<T> extends OnMediaDownloadListener<T>{
		void onVoiceDownloadFailed(T t);
	}
}
