/*
 * Tweet provider that rebuilds the completed and failed lists from the database at construction,
 * and stores some rejected tweets with emotionId above 1 as finished instead of failed.
 */
package cn.teldebex.xiaoxin.utils.upload;

import android.content.Context;

import cn.teldebex.tweet.entity.Tweet;

import com.cysano.foxutils.data.CollectionUtils;
import com.lidroid.xutils.db.DbException;

import java.util.ArrayList;

public class UploadTweetProvider extends UploadJobProvider<Tweet> {

	public UploadTweetProvider(Context cxt, UploadManager<Tweet> manager) {
		super(cxt, manager);
	}
	
	@Override
	public void loadOldDownloads() {
		resertData();
		ArrayList<UploadJob<Tweet>> oldJobs = mDb.getAllUploadJobs();
		if (!CollectionUtils.isEmpty(oldJobs)) {
			for (UploadJob<Tweet> mJob : oldJobs) {
				// Stored jobs with status 0 land in neither list, so pending tweets are not queued
				// again here.
				if (mJob.getProgress() == 100) {
					mCompletedJobs.add(mJob);
				}
				if(mJob.getUploadData().getStatus() == UPLOAD_FAILED_STATUS_CODE){  //上传失败的
					mFailedJobs.add(mJob);
				}
			}
		}
	}

	@Override
	public  void loadFailed(Exception ex, UploadJob<Tweet> job) {
		mQueuedJobs.remove(job);
		mFailedJobs.add(job);
		try {
			if (mDb != null) {
				// UploadTweetTask raises IllegalStateException when a tweet with emotionId above 1
				// gets a negative id back; e.g. emotionId 2 with id "-1" is stored as status 1, so
				// it is not read back as failed, though it still goes into mFailedJobs and is
				// reported ERRED now.
				if (job.getUploadData().getEmotionId() > 1 && ex instanceof IllegalStateException) {
					mDb.setStatus(job.getUploadData(), UPLOAD_FINISHED_STATUS_CODE);
				}else{
					mDb.setStatus(job.getUploadData(), UPLOAD_FAILED_STATUS_CODE);
				}				
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		//通知状态变化
		mManager.notifyObservers(job.getUploadData(), OperatingStatus.ERRED);	
	}

	@Override
	protected UploadDb<Tweet> getDatabase() {		
		return new UploadTweetDb(mContext);
	}
}
