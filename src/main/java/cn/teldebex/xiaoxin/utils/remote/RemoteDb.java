/*
 * Persistence contract for transfer entries: add, set a State, list the current user's jobs, and
 * delete.
 */
package cn.teldebex.xiaoxin.utils.remote;

import cn.teldebex.xiaoxin.manager.dto.ClassFileDTO;

import java.util.ArrayList;

public interface RemoteDb {
	public enum State {
		RUNNING, FINISHED, ERRO
	} 
	
	boolean addToLibrary(ClassFileDTO dto);
	
	void setStatus(ClassFileDTO dto, State state);
	
	ArrayList<RemoteJob> getAllRemoteJobs();
	
	void remove(RemoteJob job);
}
