/*
 * Contract for a per-type upload front end: list and delete jobs through a provider, start an
 * upload, and keep observers that hear each item's status changes.
 */
package cn.teldebex.xiaoxin.utils.upload;

import java.util.ArrayList;

public interface UploadManager<T> {
	public ArrayList<UploadJob<T>> getAllUploadJobs();

	public ArrayList<UploadJob<T>> getCompletedUploadJobs();

	public ArrayList<UploadJob<T>> getQueuedUploadJobs();
	
	public ArrayList<UploadJob<T>> getUploadFailedJobs();
	
	public void deleteUploadJob(UploadJob<T> job);
	
	public UploadProvider<T> getUploadJobProvider(); //每次调用返回的对象都是全新的
	
	public void registerUploadObserver(UploadObserver<T> observer);
	
	public  void deregisterUploadObserver(UploadObserver<T> observer);
		
	public void notifyObservers(T t, OperatingStatus status);
	
	public void upload(T t);
	
	

}
