/*
 * Wraps the MediaDownloadManager with one Task per message uuid, holding its Future, percent
 * progress and status, and passes progress and outcome events on to registered DownloadObservers.
 * start() installs four listeners on the manager before each download. The start callback marks
 * the task RUNNING and makes its uuid current. The length callback resets the byte counters, and
 * the save callback turns the saved bytes into a percentage. The finished, already-exists and
 * failed callbacks drop the task and notify. The byte counters and currentId are shared fields, so
 * progress is credited to whichever uuid most recently reported a start.
 */
package cn.teldebex.xiaoxin.utils.download;

import android.content.Context;

import cn.teldebex.xiaoxin.manager.MediaDownloadManager;
import cn.teldebex.xiaoxin.model.ThreadStatus;
import cn.teldebex.xiaoxin.service.xmpp.XmppMsg;
import cn.teldebex.xiaoxin.utils.upload.OperatingStatus;

import com.cysano.foxutils.tool.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

public class DownLoaderProxy {
	private Context mContext;
	private MediaDownloadManager downloader;
	private static DownLoaderProxy instance;
	
	/**
	 * Bytes saved so far and total length of the file now being saved; both are reset by
	 * onFileDownloading.
	 */
	private long currFileLength = 0;
	private long currFileTotalLength = 0;
	private int oldProgress;
	private String currentId;
	private Map<String, Task> tasks = new HashMap<String, Task>();
	
	private MediaDownloadManager.onFilesListener onFilesListener = new MediaDownloadManager.onFilesListener() {
		
		@Override
		public void onFileDownloadStart(String uuid) {
			setStatus(uuid, ThreadStatus.RUNNING);
			currentId = uuid;
		}
	};
	
	private FileUtils.OnFileDownloadListener onFileDownloadListener = new FileUtils.OnFileDownloadListener() {
		@Override
		public void onFileDownloading(long totalLength) {
			currFileTotalLength = totalLength;
			currFileLength = 0;
			oldProgress = 0;
		}
	};
	
	private FileUtils.OnFileSaveListener onFileSaveListener = new FileUtils.OnFileSaveListener() {
		
		@Override
		public void onFileSaving(long savingLength) {
			currFileLength += savingLength;
			if (currFileLength > 0) {
				// Integer percentage of the bytes saved so far. For example, 512 of 2048 bytes
				// gives 512*100/2048 = 25. Observers are told only when the whole-number value
				// changes, so one file produces at most about a hundred RUNNING events.
				int progress = (int) (currFileLength * 100 / currFileTotalLength);
				if (progress != oldProgress) {
					if (tasks.containsKey(currentId)) {
						tasks.get(currentId).setProgress(progress);
					}
					// Progress events carry (RUNNING, percent) with no uuid; observers can call
					// getDownloadId to learn which download it belongs to.
					notifyDataSetChanged(OperatingStatus.RUNNING, progress);
					oldProgress = progress;
				}
			}
		}
	};
	
	private MediaDownloadManager.OnVoiceDownloadListener<XmppMsg> onMediaDownloadListener = new MediaDownloadManager.OnVoiceDownloadListener<XmppMsg>() {
		
		@Override
		public void onMediaDownloaded(XmppMsg msg) {
			// 刷新界面
			tasks.remove(msg.getUuid());
			// Observers receive (FINISHED, msg); the entry is removed first, so getAllTask no
			// longer lists it.
			notifyDataSetChanged(OperatingStatus.FINISHED, msg);
		}
		@Override
		public void onMediaAlreadyExist(XmppMsg msg) {
			tasks.remove(msg.getUuid());
			// A file that is already present is reported as (PENDING, msg), not FINISHED.
			notifyDataSetChanged(OperatingStatus.PENDING, msg);
		}
		@Override
		public void onVoiceDownloadFailed(XmppMsg msg) {
			tasks.remove(msg.getUuid());
			// Failure events carry only ERRED, without the message.
			notifyDataSetChanged(OperatingStatus.ERRED);
		}
	};
	
	private List<DownloadObserver> observers = new ArrayList<DownloadObserver>();  
	
	/**
	 * Per-uuid record: the Future returned by the manager, the last percent seen for it, and
	 * PENDING until its start callback switches it to RUNNING.
	 */
	public class Task {
		Future<?> future;
		int progress;
		ThreadStatus status;
		
		Task(Future<?> future, int progress, ThreadStatus status) {
			this.future = future;
			this.progress = progress;
			this.status = status;
		}
		
		public Future<?> getFuture() {
			return future;
		}
		
		public void setFuture(Future<?> future) {
			this.future = future;
		}
		
		public int getProgress() {
			return progress;
		}
		
		public void setProgress(int progress) {
			this.progress = progress;
		}

		public ThreadStatus getStatus() {
			return status;
		}

		public void setStatus(ThreadStatus status) {
			this.status = status;
		}
	}
	
	/**
	 * 单利模式
	 * @param context	上下文
	 * @return
	 */
	public static DownLoaderProxy getDownloader(Context context) {
		// Lazy singleton. The first caller's application context is kept for the life of the
		// instance.
		if (instance == null) {
			// The application context is used so that no Activity context is kept by the static
			// instance.
			instance = new DownLoaderProxy(context.getApplicationContext());
		}
		return instance;
	}
	
	/**
	 * 构造
	 * @param context	上下文
	 */
    private DownLoaderProxy(Context context) { 
    	this.mContext = context;
    	downloader = MediaDownloadManager.getInstance(mContext);
    }
    
    
    /**
     * Argument convention: the first element is an OperatingStatus, followed by a percent for
     * RUNNING or the XmppMsg for FINISHED and PENDING.
     */
    public void notifyDataSetChanged(Object... args) {
    	for (final DownloadObserver observer : observers) {
       		observer.statusChanged(args);
        }
    }
    
    public interface DownloadObserver {  
        public void statusChanged(Object... args);  
    } 
    
    /**
     * Only interrupts a future that is still running, then drops the entry from the map so the
     * same uuid can be started again.
     */
    public void cancel(XmppMsg msg) {
		if (tasks.containsKey(msg.getUuid())) {
			if (!tasks.get(msg.getUuid()).getFuture().isDone()) {
				tasks.get(msg.getUuid()).getFuture().cancel(true);
			}
			tasks.remove(msg.getUuid());
		}
	}
	
	/**
	 * Returns the live map itself, so callers that change it change what this proxy tracks.
	 */
	public Map<String, Task> getAllTask() {
		return tasks;
	}
	
	public String getDownloadId() {
		return currentId;
	}
    
    /**
     * 开始下载某个媒体文件
     * @param media
     */
    public void start(XmppMsg media) {
    	// A uuid that is already tracked is ignored, so calling start twice does not queue a
    	// second download.
    	if (!tasks.containsKey(media.getUuid())) {
    		// The listeners are set again on every start, so these callbacks are the ones
    		// installed on the manager when download() is called.
    		downloader.setOnFileDownloadListener(onFileDownloadListener);
       		downloader.setOnFileSaveListener(onFileSaveListener);
       		downloader.setOnMediaDownloadListener(onMediaDownloadListener);
    		downloader.setOnFilesListener(onFilesListener);
    		Future<?> future = downloader.download(media);
    		// When no Future comes back, nothing is recorded, and a later start with the same uuid
    		// tries again.
    		if (future != null) {
    			Task task = new Task(future, 0, ThreadStatus.PENDING);
    			tasks.put(media.getUuid(), task);
    		}
    	}
	}
    
    /**
     * Ignores uuids with no tracked task, for example one that was already cancelled or finished.
     */
    private void setStatus(String uuid, ThreadStatus status) {
    	Task mTask = tasks.get(uuid);
    	if (mTask != null) {
    		mTask.setStatus(status);
    	}
    }
    
    public void registerDownloadObserver(DownloadObserver observer) {
        // Uses equals, so registering the same observer twice adds it only once.
        if(!observers.contains(observer))
        {
            observers.add(observer);
        }
    }
    
    public void deregisterDownloadObserver(DownloadObserver observer) {
        if(observers.contains(observer))
        {
            observers.remove(observer);
        }
    }
}
