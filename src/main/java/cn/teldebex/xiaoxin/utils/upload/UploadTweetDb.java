/*
 * Stores tweets awaiting upload in the app database and reads them back, keeping only rows whose
 * uid equals the signed-in host's id. The status column carries upload state: addToLibrary writes
 * 0, UploadJobProvider later sets 1 for done or 2 for failed, and the readers turn 1 into progress
 * 100 and select 2 as failed. Read failures are printed and turn into a null result instead of an
 * exception.
 */
package cn.teldebex.xiaoxin.utils.upload;

import android.content.Context;

import cn.teldebex.tweet.entity.Tweet;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.manager.utils.Constants;

import com.cysano.foxdb.core.FoxDB;
import com.cysano.foxutils.data.StringUtils;
import com.lidroid.xutils.db.DbException;
import com.lidroid.xutils.db.DbUtils;

import java.util.ArrayList;
import java.util.List;

public class UploadTweetDb implements UploadDb<Tweet> {

	private DbUtils mDb;

	public UploadTweetDb(Context cxt) {
		mDb = FoxDB.create(cxt, Constants.DB_NAME,
				Constants.DB_VERSION);
		mDb.configAllowTransaction(true);
	}

	@Override
	public boolean addToLibrary(Tweet t) {
		// Resetting to 0 before saveOrUpdate means re-adding a tweet that had failed or finished
		// marks it pending again.
		t.setStatus(0);
		try {
			mDb.saveOrUpdate(t);
			return true;
		} catch (DbException e) {
			return false;
		}
	}

	@Override
	public ArrayList<UploadJob<Tweet>> getAllUploadJobs() {
		ArrayList<UploadJob<Tweet>> mJobs = new ArrayList<UploadJob<Tweet>>();
		List<Tweet> mList = null;
		try {
			mList = mDb.findAll(Tweet.class);
		} catch (DbException e) {
			e.printStackTrace();
		}

		if (mList == null) {
			// Null means findAll failed or gave nothing, which differs from an empty list when no
			// stored tweet belongs to the host.
			return null;
		} else {
			for (Tweet t : mList) {
				String uid = t.getUid();
				if (StringUtils.isEmpty(uid) || !uid.equals(AppContext.getInstance().getHost().getId())) {
					continue;
				}
				// Start id 0 because a job read from storage has no service start attached.
				UploadJob<Tweet> job = new UploadJob<Tweet>(0, t);
				if (t.getStatus() == 1) {
					job.setProgress(100);
				}
				mJobs.add(job);
			}
		}
		return mJobs;
	}

	@Override
	public void remove(UploadJob<Tweet> job) throws DbException {
		mDb.delete(job.getUploadData());
	}

	@Override
	public void setStatus(Tweet t, int statusCode) throws DbException {
		 t.setStatus(statusCode);
		 // Changes the passed tweet in memory too, and writes only the status column.
		 mDb.update(t, "status");
	}

	@Override
	public ArrayList<UploadJob<Tweet>> getUploadFailedJobs() {
		ArrayList<UploadJob<Tweet>> mJobs = new ArrayList<UploadJob<Tweet>>();
		List<Tweet> mList = null;
		try {
			mList = mDb.findAll(Tweet.class);
		} catch (DbException e) {
			e.printStackTrace();
		}

		if (mList == null) {
			return null;
		} else {
			for (Tweet t : mList) {
				String uid = t.getUid();
				if (StringUtils.isEmpty(uid) || !uid.equals(AppContext.getInstance().getHost().getId())) {
					continue;
				}
				UploadJob<Tweet> job = new UploadJob<Tweet>(0, t);
				if (t.getStatus() == 2) {
					mJobs.add(job);
				}				
			}
		}
		return mJobs;
	}

	@Override
	public List<Tweet> getUploadFailedDatas() {
		List<Tweet> list = null;
		try {
			list = mDb.findAll(Tweet.class);
		} catch (DbException e) {
			e.printStackTrace();
		}

		if (list == null) {
			return null;
		} else {
			List<Tweet> mList = new ArrayList<Tweet>();
			for (Tweet t : list) {
				String uid = t.getUid();
				if (StringUtils.isEmpty(uid) || !uid.equals(AppContext.getInstance().getHost().getId())) {
					continue;
				}	
				if(t.getStatus() == 2){  //上传失败的
					mList.add(t);
				}
			}
			return mList;
		}
	}

	@Override
	public void removeFromLibrary(Tweet t) throws DbException {
		mDb.delete(t);		
	}

}
