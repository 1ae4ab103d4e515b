/*
 * Keeps the in-memory queued, in-progress, completed and failed job lists for one upload type,
 * mirrors each status change into an UploadDb and reports it to the manager's observers. The
 * constructor allocates the lists and gets the database before asking the subclass to load stored
 * jobs, so loadOldDownloads can rely on both. Jobs leave the queue through loadCompleted or
 * loadFailed; database errors there are printed, not rethrown.
 */
package cn.teldebex.xiaoxin.utils.upload;

import android.content.Context;

import com.lidroid.xutils.db.DbException;

import java.util.ArrayList;
import java.util.List;

public abstract class UploadJobProvider<T> implements UploadProvider<T>{

	protected ArrayList<UploadJob<T>> mQueuedJobs;
    protected ArrayList<UploadJob<T>> mUploadAndWaitingJobs;  //正在上传和等待的任务
	protected ArrayList<UploadJob<T>> mCompletedJobs;
	protected ArrayList<UploadJob<T>> mFailedJobs;
	protected Context mContext;
	protected UploadDb<T> mDb;
	/**
	 * These codes are what the database stores; UploadTweetDb reads 1 as done (progress 100) and 2
	 * as failed.
	 */
	protected final int UPLOAD_FINISHED_STATUS_CODE = 1;
	protected final int UPLOAD_FAILED_STATUS_CODE = 2;
	
	protected UploadManager<T> mManager;
	

	public UploadJobProvider(Context cxt, UploadManager<T> manager) {
		mContext = cxt;
		mManager = manager;
		mQueuedJobs = new ArrayList<UploadJob<T>>();
		mCompletedJobs = new ArrayList<UploadJob<T>>();
		mFailedJobs = new ArrayList<UploadJob<T>>();
		mUploadAndWaitingJobs = new ArrayList<UploadJob<T>>();
		mDb = getDatabase();

		loadOldDownloads();		
		
	}

	/**
	 * 重置已完成，失败，正在等待中的缓存的任务
	 */
	protected void resertData() {
		mCompletedJobs.clear();
		mFailedJobs.clear();
		for (UploadJob<T> job : mQueuedJobs) {
			if(job.getProgress() == 0){   //尚未开始上传，取消任务
				job.cancel();
			}else{
				if (job.getService() != null) {
					job.getService().stopSelf(job.getStartId());
				}
			}
			
		}
		mQueuedJobs.clear();	
	}

	

	@Override
	public ArrayList<UploadJob<T>> getAllUploadJobs() {
		// Completed jobs come first, then queued ones; failed jobs are left out.
		ArrayList<UploadJob<T>> mList = new ArrayList<UploadJob<T>>();
		mList.addAll(mCompletedJobs);
		mList.addAll(mQueuedJobs);
		return mList;
	}

	@Override
	public ArrayList<UploadJob<T>> getCompletedUploadJobs() {
		// Returns the live list, not a copy, so changes made by callers alter the provider's
		// state.
		return mCompletedJobs;
	}
	
	@Override
	public ArrayList<UploadJob<T>> getQueuedUploadJobs() {
		return mQueuedJobs;
	}
	
	@Override
	public ArrayList<UploadJob<T>> getUploadFailedJobs() {
		return mFailedJobs;
	}
	
	@Override
	public ArrayList<UploadJob<T>> getUploadAndWaitingJobs() {
		if (mUploadAndWaitingJobs == null) {
			mUploadAndWaitingJobs = new ArrayList<UploadJob<T>>();
		}
		return mUploadAndWaitingJobs;
	}

	@Override
	public void loadCompleted(UploadJob<T> job) {
		// Removes the job from both the queued and in-progress lists before recording status 1,
		// then notifies FINISHED even if the database write failed.
		mQueuedJobs.remove(job);
		mUploadAndWaitingJobs.remove(job);
		mCompletedJobs.add(job);
		try {
			if (mDb != null) {
				mDb.setStatus(job.getUploadData(), UPLOAD_FINISHED_STATUS_CODE);
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		//通知状态变化
		mManager.notifyObservers(job.getUploadData(), OperatingStatus.FINISHED);
	}
	
	@Override
	public void loadFailed(Exception ex, UploadJob<T> job) {
		mQueuedJobs.remove(job);
		mFailedJobs.add(job);
		try {
			if (mDb != null) {
				mDb.setStatus(job.getUploadData(), UPLOAD_FAILED_STATUS_CODE);
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		//通知状态变化
		mManager.notifyObservers(job.getUploadData(), OperatingStatus.ERRED);
	}
	
	@Override
	public boolean queueUploadJob(UploadJob<T> job) {
		boolean successful = false;
		// Duplicates are found by equals on the upload data in the completed and queued lists
		// only, so data from a failed job can be queued again. The job is queued only when a
		// database exists and accepts the data.
		for (UploadJob<T> mJob : mCompletedJobs) {
			if (mJob.getUploadData().equals(job.getUploadData())) {				
				return false;
			}
		}
		for (UploadJob<T> mJob : mQueuedJobs) {
			if (mJob.getUploadData().equals(job.getUploadData())) {				
				return false;
			}
		}		 
		if (mDb != null) {
			if (mDb.addToLibrary(job.getUploadData())) {
				mQueuedJobs.add(job);
				successful = true;
				//通知状态变化
				mManager.notifyObservers(job.getUploadData(), OperatingStatus.RUNNING);
			}
		}
		return successful;
	}

	@Override
	public void removeUploadJob(UploadJob<T> job) {
		// A job read back as done has progress 100 and is only dropped from the completed list;
		// anything below is canceled through its listener, which also resets its progress to 0.
		if (job.getProgress() < 100) {   // 如果任务没有完成，则取消任务
			job.notifyCanceled();
			mQueuedJobs.remove(job);
			mFailedJobs.remove(job);
		} else {
			mCompletedJobs.remove(job);
		}
		if (mDb != null) {
			try {
				mDb.remove(job);
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
		//通知状态变化
		mManager.notifyObservers(job.getUploadData(), OperatingStatus.CANCELED);
	}
	
	@Override
	public void removeUploadData(T t) {
		try {
			if (mDb != null) {
				mDb.removeFromLibrary(t);
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	public List<T> getUploadFailedDatas() { 
		return mDb != null ? mDb.getUploadFailedDatas() : null;
	}

	protected abstract UploadDb<T> getDatabase();

	public abstract void loadOldDownloads();

}
