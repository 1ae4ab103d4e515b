/*
 * Holds one upload's state: the data being sent, byte sizes, a 0-100 progress, a cancel flag, and
 * the service and start id it runs under. Lifecycle events go to an optional listener, and
 * progress changes reach an optional manager as RUNNING notifications.
 */
package cn.teldebex.xiaoxin.utils.upload;

import android.app.Service;

import java.io.Serializable;

public class UploadJob<T> implements Serializable{
	
	private static final long serialVersionUID = 1L;
	private long mTotalSize;
	private long mLoadedSize;
	private boolean isCancel;
	private int mProgress;   //0-100
	private int mStartId;
	private T t;
	private UploadManager<T> mManager;
	private UploadJobListener<T> mListener;
	private Service service;

	public int getStartId() {
		return mStartId;
	}


	public void setStartId(int startId) {
		this.mStartId = startId;
	}


	public Service getService() {
		return service;
	}


	public void setService(Service service) {
		this.service = service;
	}


	public T getUploadData() {
		return t;
	}


	public void setUploadData(T t) {
		this.t = t;
	}


	public void cancel() {
		isCancel = true;
	}


	public boolean isCancel() {
		return isCancel;
	}


	public UploadJob(int startId, T t) {
		super();
		mStartId = startId;
		this.t = t;
	}


	public int getProgress() {
		return mProgress;
	}


	public void setProgress(int mProgress) {
		this.mProgress = mProgress;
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
		this.mLoadedSize  = loadedSize;
		int oldProgress = mProgress;
		// Needs mTotalSize set and non-zero first, since long division by zero throws; e.g. 512 of
		// 2048 bytes gives 25. Observers hear only whole-percent changes, so moving to 513 bytes
		// sends nothing.
		mProgress = (int)(mLoadedSize * 100 / mTotalSize);
		if(mProgress != oldProgress && mManager != null){
			mManager.notifyObservers(t, OperatingStatus.RUNNING);
		}
	}


	public void setListener(UploadJobListener<T> jobListener) {
		mListener = jobListener;
	}


	public void notifyUpLoadStarted() {
		if(mListener != null){
			mListener.uploadTaskStarted(this);
		}
		this.mProgress = 0;
	}


	public void notifyLoadEnded() {
		if(mListener != null){
			// The listener runs before progress becomes 100, so it still sees the previous value.
			mListener.uploadTaskEnded(this);
		}
		this.mProgress = 100;
	}


	public void notifyCanceled() {
		if(mListener != null){
			mListener.uploadTaskCanceled(this);
		}
		this.mProgress = 0;
	}


	public void notifyErr(Exception exception) {
		if(mListener != null){
			mListener.uploadTaskOccuredErr(this, exception);
		}
		
	}


	public void start(Runnable task) {
		if(task != null){
			// Runs the task synchronously on the caller's thread; no thread is started here.
			task.run();	
		}	
	}

}
