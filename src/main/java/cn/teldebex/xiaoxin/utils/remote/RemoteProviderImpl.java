/*
 * Keeps in-memory lists of completed and queued RemoteJobs. Only entries whose modelId is
 * CLASS_FILE_MODE are mirrored to RemoteDb; WEIKE_ID jobs live in memory only. The constructor
 * reloads stored jobs: finished ones go to the completed list, and unfinished ones are resubmitted
 * through the manager's remoteLoad. queueRemote rejects ids that are already listed. loadCompleted
 * and removeRemote move jobs out of the lists, and each of the methods that change the lists ends
 * with notifyObservers.
 */
package cn.teldebex.xiaoxin.utils.remote;

import android.content.Context;

import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.manager.dto.ClassFileDTO;

import com.cysano.foxutils.data.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RemoteProviderImpl implements RemoteProvider {
	private ArrayList<RemoteJob> mCompletedJobs;
	private ArrayList<RemoteJob> mQueuedJobs;
	private RemoteManager mManager;
	private RemoteDb mDb;

	public RemoteProviderImpl(Context context, RemoteManager remoteManager) {
		this.mManager = remoteManager;
		this.mQueuedJobs = new ArrayList<RemoteJob>();
		this.mCompletedJobs = new ArrayList<RemoteJob>();
		this.mDb = new RemoteAuthDbImpl(context);
		// The constructor runs this after mManager and mDb are assigned, because loading needs
		// both.
		loadOldDownloads();
	}

	@Override
	public void loadOldDownloads() {
		// Both lists are cleared first, so a repeated call does not add jobs twice.
		resertData();
		ArrayList<RemoteJob> oldJobs = this.mDb.getAllRemoteJobs();
		if (!CollectionUtils.isEmpty(oldJobs)) {
			for (RemoteJob oldJob : oldJobs) {
				if (oldJob.getProgress() == 100) {
					this.mCompletedJobs.add(oldJob);
				} else {
					// Unfinished jobs are not added to the queue here; they reach mQueuedJobs only
					// through queueRemote.
					this.mManager.remoteLoad(oldJob.getClassFile());
				}
			}
			// Observers are notified only when stored jobs were found.
			this.mManager.notifyObservers();
		}
	}

	private void resertData() {
		this.mCompletedJobs.clear();
		this.mQueuedJobs.clear();
		List<RemoteJob> list = AppContext.getInstance().getWaitRemoteJobs();
		// Waiting jobs still at 0% are only flagged as cancelled. Jobs that have progressed stop
		// their service by start id. The shared list is then emptied.
		for (RemoteJob job : list) {
			if (job.getProgress() == 0) {
				job.cancel();
			} else {
				if (job.getService() != null) {
					job.getService().stopSelf(job.getStartId());
				}
			}
		}
		list.clear();
	}

	@Override
	public ArrayList<RemoteJob> getAllRemotes() {
		// Builds a new list on each call, with completed jobs first and then queued ones. The two
		// getters below return the live lists instead.
		ArrayList<RemoteJob> mAllJobs = new ArrayList<RemoteJob>();
		mAllJobs.addAll(this.mCompletedJobs);
		mAllJobs.addAll(this.mQueuedJobs);
		return mAllJobs;
	}

	@Override
	public ArrayList<RemoteJob> getCompletedRemotes() {
		return this.mCompletedJobs;
	}

	@Override
	public ArrayList<RemoteJob> getQueuedRemotes() {
		return this.mQueuedJobs;
	}

	@Override
	public void loadCompleted(RemoteJob job) {
		this.mQueuedJobs.remove(job);
		// Only class-file jobs enter the completed list and are stored as FINISHED. Other jobs are
		// simply dropped from the queue.
		if (dtoAvailable(job.getClassFile())) {
			this.mCompletedJobs.add(job);
			this.mDb.setStatus(job.getClassFile(), RemoteDb.State.FINISHED);
		}
		mManager.notifyObservers();
	}

	@Override
	public void loadErro(RemoteJob job) {
		// An error is only stored; the job stays in the queued list.
		if (dtoAvailable(job.getClassFile())) {
			this.mDb.setStatus(job.getClassFile(), RemoteDb.State.ERRO);
		}
	}

	@Override
	public boolean queueRemote(RemoteJob job) {
		boolean inserted = false;

		// Duplicates are detected by the DTO id across both lists, and a match returns false
		// without touching the database.
		for (RemoteJob completedJob : this.mCompletedJobs) {
			if (completedJob.getClassFile().getId().equals(job.getClassFile()
					.getId())) {
				return inserted;
			}
		}

		for (RemoteJob queuedJob : this.mQueuedJobs) {
			if (queuedJob.getClassFile().getId().equals(job.getClassFile().getId())) {
				return inserted;
			}
		}

		// A CLASS_FILE_MODE job is queued only if the database save succeeds. A WEIKE_ID job is
		// always queued. Any other modelId returns false.
		int modelId = job.getClassFile().getModelId();
		switch (modelId) {
		case RemoteJob.CLASS_FILE_MODE: {
			if(this.mDb.addToLibrary(job.getClassFile())) {
				this.mQueuedJobs.add(job);
				this.mManager.notifyObservers();
				inserted = true;
			}
			break;
		}

		case RemoteJob.WEIKE_ID: {
			this.mQueuedJobs.add(job);
			this.mManager.notifyObservers();
			inserted = true;
			break;
		}
		}
		return inserted;
	}

	@Override
	public void removeRemote(RemoteJob job) {
		// A job below 100% is treated as queued and gets a cancel notification; a job at 100% is
		// taken from the completed list.
		if (job.getProgress() < 100) {
			job.notifyCanceled();
			this.mQueuedJobs.remove(job);
		} else {
			this.mCompletedJobs.remove(job);
		}
		
		if (dtoAvailable(job.getClassFile())) {
			this.mDb.remove(job);
		}
		this.mManager.notifyObservers();
	}

	@Override
	public void removeRemotes(RemoteJob... jobs) {
		for(int i = 0; i < jobs.length; i++) {
			if (dtoAvailable(jobs[i].getClassFile())) {
				this.mDb.remove(jobs[i]);
			}
		}
		// Removal matches the same instances, since RemoteJob does not override equals. Only the
		// completed list is changed, and queued jobs passed in stay queued.
		this.mCompletedJobs.removeAll(Arrays.asList(jobs));
		this.mManager.notifyObservers();
	}

	@Override
	public boolean dtoAvailable(ClassFileDTO dto) {
		// True only for CLASS_FILE_MODE, the one model whose jobs are stored in the database.
		return dto.getModelId() == RemoteJob.CLASS_FILE_MODE;
	}
}
