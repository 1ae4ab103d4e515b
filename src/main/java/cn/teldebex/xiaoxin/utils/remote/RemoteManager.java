/*
 * Entry point for transfers: it starts jobs, exposes the provider's job lists, deletes jobs, and
 * notifies RemotoObserver listeners of changes.
 */
package cn.teldebex.xiaoxin.utils.remote;

import cn.teldebex.xiaoxin.manager.dto.ClassFileDTO;

import java.util.ArrayList;

public interface RemoteManager {

	void remoteLoad(ClassFileDTO dto);

	ArrayList<RemoteJob> getAllRemotes();

	ArrayList<RemoteJob> getCompletedRemotes();

	ArrayList<RemoteJob> getQueuedRemotes();

	RemoteProvider getRemoteProvider();

	void deleteRemote(RemoteJob job);

	void registerRemoteObserver(RemotoObserver observer);

	void deregisterRemoteObserver(RemotoObserver observer);

	void notifyObservers();
}
