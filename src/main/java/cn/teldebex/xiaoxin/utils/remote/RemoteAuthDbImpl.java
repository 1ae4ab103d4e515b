/*
 * Stores transfer entries as ClassFileDTO rows in an xUtils DbUtils database opened through FoxDB.
 * The status column holds 0 for running, 1 for finished and 2 for error. Database exceptions are
 * swallowed: addToLibrary reports them through its boolean, and the other methods only print a
 * stack trace.
 */
package cn.teldebex.xiaoxin.utils.remote;

import android.content.Context;

import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.manager.dto.ClassFileDTO;
import cn.teldebex.xiaoxin.manager.utils.Constants;

import com.cysano.foxdb.core.FoxDB;
import com.lidroid.xutils.db.DbException;
import com.lidroid.xutils.db.DbUtils;

import java.util.ArrayList;
import java.util.List;

public class RemoteAuthDbImpl implements RemoteDb{
	private DbUtils mDb;

	public RemoteAuthDbImpl(Context cxt) {
		mDb = FoxDB.create(cxt, Constants.DB_NAME, Constants.DB_VERSION);
		mDb.configAllowTransaction(true);
	}

	@Override
	public boolean addToLibrary(ClassFileDTO dto) {
		boolean isSuccess = false;
		// An entry that is added or re-added is reset to running (0) before saveOrUpdate, even if
		// it had finished before.
		dto.setStatus(0);
		try {
			mDb.saveOrUpdate(dto);
			isSuccess = true;
		} catch (DbException ex) {}
		return isSuccess;
	}

	@Override
	public void setStatus(ClassFileDTO dto, State state) {
		// Maps State to the stored code: RUNNING 0, FINISHED 1, ERRO 2.
		switch (state) {
		case RUNNING:
			dto.setStatus(0);
			try {
				mDb.update(dto);
			} catch (DbException e) {
				e.printStackTrace();
			}
			break;
		case FINISHED:
			dto.setStatus(1);
			try {
				mDb.update(dto);
			} catch (DbException e) {
				e.printStackTrace();
			}
			break;
		case ERRO:
			dto.setStatus(2);
			try {
				mDb.update(dto);
			} catch (DbException e) {
				e.printStackTrace();
			}
			break;
		}
	}

	@Override
	public ArrayList<RemoteJob> getAllRemoteJobs() {
		ArrayList<RemoteJob> mJobs = new ArrayList<RemoteJob>();
		List<ClassFileDTO> mList = null;
		try {
			mList = mDb.findAll(ClassFileDTO.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
		// A null result from findAll, such as after a caught DbException, makes this method return
		// null instead of an empty list.
		if (mList == null) {
			mJobs = null;
		} else {
			for (ClassFileDTO classFile : mList) {
				String uid = classFile.getUid();
				// Keeps only rows whose uid equals the current host's id, so other users' entries
				// stay hidden.
				if (uid.equals(AppContext.getInstance().getHost().getId())) {
					// Start id 0 marks a job that was rebuilt from storage. Status 1 becomes
					// progress 100, which RemoteProviderImpl uses to tell finished jobs from ones
					// to resume.
					RemoteJob job = new RemoteJob(0, classFile);
					if (classFile.getStatus() == 1) {
						job.setProgress(100);
					}
					mJobs.add(job);
				}
			}
		}
		return mJobs;
	}

	@Override
	public void remove(RemoteJob job) {
		try {
			mDb.delete(job.getClassFile());
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
}
