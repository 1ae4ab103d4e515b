/*
 * Contract for the object that owns upload job lists and moves jobs between them as uploads
 * finish, fail, queue or are removed.
 */
package cn.teldebex.xiaoxin.utils.upload;

import java.util.ArrayList;
import java.util.List;

public interface UploadProvider<T> {

	/**
	 * 获取所有的上传任务，包括已完成的和正在排队的
	 * 
	 * @return ArrayList<UploadJob> mList
	 */
	public ArrayList<UploadJob<T>> getAllUploadJobs();

	/**
	 * 获取已完成的上传任务
	 * 
	 * @return ArrayList<UploadJob> 
	 */
	public ArrayList<UploadJob<T>> getCompletedUploadJobs();

	/**
	 * 获取正在上传或等待的上传任务
	 * 
	 * @return ArrayList<UploadJob>
	 */
	public ArrayList<UploadJob<T>> getQueuedUploadJobs();

	/**
	 * 获取上传失败的上传任务
	 * 
	 * @return ArrayList<UploadJob> 
	 */
	public ArrayList<UploadJob<T>> getUploadFailedJobs();
	
	public ArrayList<UploadJob<T>> getUploadAndWaitingJobs();

	public void loadCompleted(UploadJob<T> job);
	
	public void loadFailed(Exception ex, UploadJob<T> job);
	
	/**
	 * Returns whether the job was accepted into the queue.
	 */
	public boolean queueUploadJob(UploadJob<T> job);

	public void removeUploadJob(UploadJob<T> job);
	
	public void removeUploadData(T t);
	
	/**
	 * Returns the stored data items, not jobs, whose upload failed.
	 */
	public List<T> getUploadFailedDatas();

}
