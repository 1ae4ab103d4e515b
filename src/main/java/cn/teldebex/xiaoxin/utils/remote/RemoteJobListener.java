/*
 * Callbacks that RemoteJob fires when a transfer starts, ends, is cancelled or fails.
 */
package cn.teldebex.xiaoxin.utils.remote;

public interface RemoteJobListener {
	
	void remoteTaskStarted(RemoteJob job);
	
	void remoteTaskEnded(RemoteJob job);
	
	void remoteTaskCanceled(RemoteJob job);

	void remoteTaskErro(RemoteJob job);
}
