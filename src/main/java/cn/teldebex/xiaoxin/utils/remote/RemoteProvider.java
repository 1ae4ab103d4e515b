/*
 * Holds completed and queued RemoteJobs in memory, reloads stored jobs, and records completion,
 * errors and removals.
 */
package cn.teldebex.xiaoxin.utils.remote;

import cn.teldebex.xiaoxin.manager.dto.ClassFileDTO;

import java.util.ArrayList;

public interface RemoteProvider {
	
	void loadOldDownloads();
	
	ArrayList<RemoteJob> getAllRemotes();

	ArrayList<RemoteJob> getCompletedRemotes();

	ArrayList<RemoteJob> getQueuedRemotes();

	void loadCompleted(RemoteJob job);

	void loadErro(RemoteJob job);
	
	boolean queueRemote(RemoteJob job);

	void removeRemote(RemoteJob job);

	void removeRemotes(RemoteJob...jobs);

	boolean dtoAvailable(ClassFileDTO dto);
}
