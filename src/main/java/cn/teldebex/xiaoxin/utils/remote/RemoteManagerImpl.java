/*
 * Starts each transfer by sending its DTO to ClassFileTaskService, and hands list queries to a
 * RemoteProviderImpl. Deleting a download also removes its saved file. Observers are a plain list,
 * and notifyObservers calls each of them with this manager.
 */
package cn.teldebex.xiaoxin.utils.remote;

import android.content.Context;
import android.content.Intent;

import cn.teldebex.xiaoxin.manager.dto.ClassFileDTO;
import cn.teldebex.xiaoxin.service.ClassFileTaskService;

import java.io.File;
import java.util.ArrayList;

public class RemoteManagerImpl implements RemoteManager {

	private ArrayList<RemotoObserver> mObservers;
	private RemoteProvider mProvider;
	private Context mContext;

	public RemoteManagerImpl(Context context) {
		this.mContext = context;
		mObservers = new ArrayList<RemotoObserver>();
		// mObservers is created before the provider because the provider's constructor reloads
		// stored jobs, which can call remoteLoad and notifyObservers on this object before this
		// constructor returns.
		mProvider = new RemoteProviderImpl(context, this);
	}

	@Override
	public void remoteLoad(ClassFileDTO dto) {
		Intent intent = new Intent(mContext, ClassFileTaskService.class);
		// The DTO is passed under the extra key "class_file_entry", so ClassFileTaskService must
		// read it with that key.
		intent.putExtra("class_file_entry", dto);
		mContext.startService(intent);
	}

	@Override
	public ArrayList<RemoteJob> getAllRemotes() {
		return mProvider.getAllRemotes();
	}

	@Override
	public ArrayList<RemoteJob> getCompletedRemotes() {
		return mProvider.getCompletedRemotes();
	}

	@Override
	public ArrayList<RemoteJob> getQueuedRemotes() {
		return mProvider.getQueuedRemotes();
	}

	@Override
	public RemoteProvider getRemoteProvider() {
		return mProvider;
	}

	@Override
	public void deleteRemote(RemoteJob job) {
		// The job is removed from the lists and the database first. Only downloads then have their
		// local file deleted; the source file of an upload is left alone.
		this.mProvider.removeRemote(job);
		removeJobFromDisk(job);
	}

	private void removeJobFromDisk(RemoteJob job) {
		if (RemoteJob.ACTION_DOWNLOAD.equals(job.getAction())) {
			ClassFileDTO dto = job.getClassFile();
			String saveName = dto.getSaveName();
			String savePath = dto.getSavePath();
			File file = new File(savePath, saveName);
			if (file.exists()) {
				file.delete();
			}
		}
	}

	@Override
	public void registerRemoteObserver(RemotoObserver observer) {
		// There is no duplicate check, so an observer registered twice is called twice.
		mObservers.add(observer);
	}

	@Override
	public void deregisterRemoteObserver(RemotoObserver observer) {
		mObservers.remove(observer);
	}

	@Override
	public void notifyObservers() {
		for (RemotoObserver observer : mObservers) {
			observer.onRemoteStatusChanged(this);
		}
	}
}
