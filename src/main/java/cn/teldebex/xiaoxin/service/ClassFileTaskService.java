/*
 * Turns ClassFileDTO requests into RemoteJob runs and keeps the app's wait list, observers and
 * file lists updated as each job ends. onStartCommand runs first on the main thread. It stamps the
 * DTO with the host's user id and wraps it in a RemoteJob tied to the start id. It adds the job to
 * AppContext's wait list when the provider reports the DTO available, then stores the job back
 * into the intent. onHandleIntent then runs on the IntentService worker thread and starts the job
 * unless it is cancelled or the provider declines to queue it. jobListener handles the job's end,
 * error and cancel callbacks.
 */
package cn.teldebex.xiaoxin.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.manager.dto.ClassFileDTO;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.utils.remote.RemoteJob;
import cn.teldebex.xiaoxin.utils.remote.RemoteJobListener;
import cn.teldebex.xiaoxin.utils.remote.RemoteManager;
import cn.teldebex.xiaoxin.utils.remote.RemoteProvider;

public class ClassFileTaskService extends IntentService{
	private static final String TAG = "ClassFileTaskService";
	public static final String EXTRA_CLASS_FILE = "class_file_entry";
	public static final String JOB_ENTRY = "job_entry";
	private RemoteProvider remoteProvider;
	private RemoteManager remoteManager;
	private AppContext app;
	
	/**
	 * Receives the callbacks of every job started in onHandleIntent and uses the provider, manager
	 * and app fields set in onCreate.
	 */
	private RemoteJobListener jobListener = new RemoteJobListener() {

		@Override
		public void remoteTaskStarted(RemoteJob job) {
		}

		@Override
		public void remoteTaskEnded(RemoteJob job) {
			remoteProvider.loadCompleted(job);
			// The job leaves the wait list only when the provider still reports its DTO available,
			// the same test that added it in onStartCommand.
			if(remoteProvider.dtoAvailable(job.getClassFile())) {
	            app.getWaitRemoteJobs().remove(job);
	        }
			remoteManager.notifyObservers();
			// The file lists reset the row of this id, which then shows the saved file.
			mSendBroadCast(job.getClassFile().getId());
	        Log.d("load", "移除队列 " + app.getWaitRemoteJobs().size());
		}

		@Override
		public void remoteTaskErro(RemoteJob job) {
			remoteProvider.loadErro(job);
		}

		@Override
		public void remoteTaskCanceled(RemoteJob job) {
			// Stopping by the job's own start id ends the service only when no later start request
			// has arrived.
			ClassFileTaskService.this.stopSelf(job.getStartId());
			if(job.getAction().equals("upload")) {
				sendBroadcast(new Intent().setAction(Constants.ACTION_INTERRUPT_UPLOAD));
			}
			job.cancel();
		}
		
	};
	
	public ClassFileTaskService() {
		super("ClassFileTaskService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "on create");
		app = AppContext.getInstance(); 
		remoteManager = app.getRemoteManager();
		remoteProvider = remoteManager.getRemoteProvider();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(TAG, "onHandleIntent");
		// onStartCommand put the job into this same intent before super queued it for the worker
		// thread, so the extra is set here.
		RemoteJob job = (RemoteJob) intent.getSerializableExtra(JOB_ENTRY);
		if(!job.isCancel() && remoteProvider.queueRemote(job)) {
			job.setListener(jobListener);
			job.start();
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		ClassFileDTO dto = (ClassFileDTO) intent.getSerializableExtra(EXTRA_CLASS_FILE); // 当前文件
		dto.setUid(AppContext.getInstance().getHost().getId());
		RemoteJob job = new RemoteJob(startId, dto, this); // 当前加载任务
		if(remoteProvider.dtoAvailable(job.getClassFile())) {
			// The contains check keeps a job equal to one already waiting from being added twice.
			if(!app.getWaitRemoteJobs().contains(job)) {
				app.getWaitRemoteJobs().add(job);
			}
		}
		intent.putExtra(JOB_ENTRY, job);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void setIntentRedelivery(boolean enabled) {
		super.setIntentRedelivery(enabled);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e("ondestroy","onDestroy");
	}
	
	public void killService() {
		 this.stopSelf();
	}

	/** 发送广播 */
	private void mSendBroadCast(String fileId) {
		Intent intent = new Intent();
		intent.putExtra("file_id", fileId);
		intent.setAction("class_file_broadcast_action");
		sendBroadcast(intent);
	}
}
