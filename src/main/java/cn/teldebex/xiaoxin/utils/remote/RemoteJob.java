/*
 * Describes one upload or download of a ClassFileDTO. Its action string picks UploadTask or
 * DownloadTask, and start() runs that task on the calling thread. Progress is derived from the
 * loaded and total byte counts, and each change triggers the RemoteManager's notifyObservers.
 * Lifecycle events go to an optional RemoteJobListener. cancel() only sets a flag that is exposed
 * through isCancel.
 */
package cn.teldebex.xiaoxin.utils.remote;

import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.manager.dto.ClassFileDTO;
import cn.teldebex.xiaoxin.service.ClassFileTaskService;

import java.io.Serializable;

public class RemoteJob implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String ACTION_UPLOAD = "upload";

	public static final String ACTION_DOWNLOAD = "download";

	public static final int CLASS_FILE_MODE = 0;

	public static final int WEIKE_ID = 1;

	/**
	 * Service instance paired with mStartId; RemoteProviderImpl uses both to call stopSelf for a
	 * job that has already started.
	 */
	public ClassFileTaskService service;

	public void cancel() {
		isCancel = true;
	}

	public boolean isCancel() {
		return isCancel;
	}

	private boolean isCancel;

	private RemoteJobListener mListener;

	private RemoteManager mManager;

	private ClassFileDTO classFile;

	private int mProgress;

	private long mTotalSize;

	private long mLoadedSize;

	private int mStartId;

	private String mAction;

	/**
	 * An action that matches neither constant yields null, so start() does nothing.
	 */
	private Runnable getTask() {
		Runnable mRun = null;
		if (ACTION_UPLOAD.equals(mAction)) {
			mRun = new UploadTask(this);
		} else if (ACTION_DOWNLOAD.equals(mAction)) {
			mRun = new DownloadTask(this);
		}
		return mRun;
	}

	public void start() {
		Runnable run = getTask();
		if (run != null) {
			// run() is called directly, not on a new thread, so start() blocks until the transfer
			// returns.
			run.run();
		}
	}

	public RemoteJob(int startId, ClassFileDTO classFile) {
		mStartId = startId;
		this.classFile = classFile;
		mAction = classFile.getAction();
		// The manager is looked up from AppContext when the job is created, and every progress
		// change is reported to it.
		mManager = AppContext.getInstance().getRemoteManager();
	}

	public RemoteJob(int startId, ClassFileDTO classFile, ClassFileTaskService service) {
		mStartId = startId;
		this.classFile = classFile;
		this.mAction = classFile.getAction();
		this.service = service;
		mManager = AppContext.getInstance().getRemoteManager();
	}

	public ClassFileDTO getClassFile() {
		return this.classFile;
	}

	public void setClassFile(ClassFileDTO classFile) {
		this.classFile = classFile;
	}

	public int getProgress() {
		return mProgress;
	}

	public void setProgress(int progress) {
		this.mProgress = progress;
	}

	public long getTotalSize() {
		return mTotalSize;
	}

	public void setTotalSize(long totalSize) {
		this.mTotalSize = totalSize;
	}

	public long getLoadedSize() {
		return mLoadedSize;
	}

	public void setLoadedSize(long loadedSize) {
		this.mLoadedSize = loadedSize;
		int oldProgress = this.mProgress;
		// Precondition: setTotalSize has already set a positive total. For example, 1000 of 4000
		// bytes gives 25. Observers are notified only when the integer percent differs from the
		// previous one.
		this.mProgress = (int) (this.mLoadedSize * 100 / this.mTotalSize);
		if (this.mProgress != oldProgress) {
			this.mManager.notifyObservers();
		}
	}

	public int getStartId() {
		return mStartId;
	}

	public void setStartId(int startId) {
		this.mStartId = startId;
	}

	public String getAction() {
		return mAction;
	}

	public void setAction(String action) {
		this.mAction = action;
	}

	public RemoteJobListener getListener() {
		return mListener;
	}

	public void setListener(RemoteJobListener listener) {
		this.mListener = listener;
	}

	public void notifyLoadStarted() {
		if (mListener != null) {
			// The listener runs before progress is reset to 0, so it still sees the old value.
			mListener.remoteTaskStarted(this);
		}
		this.mProgress = 0;
	}

	public void notifyLoadEnded() {
		if (mListener != null) {
			mListener.remoteTaskEnded(this);
		}
		// Progress is set to 100 after the listener returns. RemoteProviderImpl treats 100 as
		// finished.
		this.mProgress = 100;
	}

	public void notifyCanceled() {
		if (mListener != null) {
			mListener.remoteTaskCanceled(this);
		}
		this.mProgress = 0;
	}

	/**
	 * An error leaves progress where it was.
	 */
	public void notifyErro() {
		if (mListener != null) {
			mListener.remoteTaskErro(this);
		}
	}

	public ClassFileTaskService getService() {
		return service;
	}

	public void setService(ClassFileTaskService service) {
		this.service = service;
	}
}
