/*
 * Base manager that fronts an UploadProvider for queries and deletion and keeps the observer list
 * that providers and jobs report status changes to. Each query fetches the provider again from
 * getUploadJobProvider, stores it in mProvider and forwards the call, returning null when no
 * provider is given; subclasses supply the provider and the way an upload starts.
 */
package cn.teldebex.xiaoxin.utils.upload;

import android.content.Context;

import java.util.ArrayList;

public abstract class  UploadJobManager<T> implements UploadManager<T>{

	protected UploadProvider<T> mProvider;
	protected Context mContext;
	protected ArrayList<UploadObserver<T>> mObservers;
        
    public UploadJobManager(Context context){
    	mContext = context;
    	mObservers = new ArrayList<UploadObserver<T>>();
    }
	
	@Override
	public ArrayList<UploadJob<T>> getAllUploadJobs() {
		 // With UploadTweetManager this builds a new provider on every call, so the lists returned
		 // reflect what that provider loads from the database when built.
		 mProvider = getUploadJobProvider();
		 if(mProvider != null){
		 return mProvider.getAllUploadJobs();
		 }
		return null;
	}

	@Override
	public ArrayList<UploadJob<T>> getCompletedUploadJobs() {
		 mProvider = getUploadJobProvider();
		 if(mProvider != null){
		 return mProvider.getCompletedUploadJobs();
		 }
		 return null;
	}

	@Override
	public ArrayList<UploadJob<T>> getQueuedUploadJobs() {
		 mProvider = getUploadJobProvider();
		 if(mProvider != null){
		 return mProvider.getQueuedUploadJobs();
		 }
		 return null;
	}
	
	@Override
	public ArrayList<UploadJob<T>> getUploadFailedJobs() {
		 mProvider = getUploadJobProvider();
		 if(mProvider != null){
		 return mProvider.getUploadFailedJobs();
		 }
		 return null;
	}
	
	@Override
	public void deleteUploadJob(UploadJob<T> job) {
		 mProvider = getUploadJobProvider();
		 if(mProvider != null){
		 mProvider.removeUploadJob(job);
		 }
	}
	
	public abstract UploadProvider<T> getUploadJobProvider(); //每次调用返回的对象都是全新的

	@Override
	public void registerUploadObserver(UploadObserver<T> observer) {
		mObservers.add(observer);
		
	}

	@Override
	public void deregisterUploadObserver(UploadObserver<T> observer) {
		mObservers.remove(observer);
	}

	@Override
	public void notifyObservers(T t, OperatingStatus status) {
		// Iterates the live list, so observers must not register or deregister from inside
		// onUploadStatusChanged.
		for (UploadObserver<T> observer : mObservers) {
			observer.onUploadStatusChanged(t, status);
		}
	}
	
	public abstract void upload(T t);

	

}
