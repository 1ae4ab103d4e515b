/*
 * Uploads tweets on the worker thread of an IntentService. onStartCommand runs before the intent
 * is queued: it wraps the tweet extra in an UploadJob keyed by startId, adds the job to the
 * provider's list of uploading and waiting jobs unless it is already there, and attaches the job
 * to the intent. onHandleIntent later starts the job, unless it was cancelled or the provider
 * declines to queue it. The job listener shows toasts on the main looper, passes the tweet's
 * picture URIs to Bimp.destory after a successful upload, and reports success or failure back to
 * the provider.
 */
package cn.teldebex.xiaoxin.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import cn.teldebex.tweet.entity.Tweet;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.utils.upload.UploadJob;
import cn.teldebex.xiaoxin.utils.upload.UploadJobListener;
import cn.teldebex.xiaoxin.utils.upload.UploadManager;
import cn.teldebex.xiaoxin.utils.upload.UploadProvider;
import cn.teldebex.xiaoxin.utils.upload.UploadTweetTask;
import cn.teldebex.xiaoxin.widget.FoxToast;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.model.FoxBitmap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.elrazo.multiselectalbum.Bimp;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class UploadService extends IntentService {

	public static final String EXTRA_TWEET_BEAN = "tweet_bean";
	public static final String JOB_BEAN = "job_bean";

	private UploadManager<Tweet> mUploadManager;
	private UploadProvider<Tweet> mUploadProvider;
	/**
	 * Taken from the provider in onCreate; onStartCommand adds jobs here before they are handled,
	 * so waiting jobs appear in it.
	 */
	private List<UploadJob<Tweet>> mList;
	GsonBuilder gsonBuilder = new GsonBuilder();

	public UploadService() {
		super("UploadTweetService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mUploadManager = AppContext.getInstance().getUploadManager();
		mUploadProvider = mUploadManager.getUploadJobProvider();
		mList = mUploadProvider.getUploadAndWaitingJobs();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Tweet tweet = (Tweet) intent.getSerializableExtra(EXTRA_TWEET_BEAN);
		// The startId serves as the job's identifier.
		UploadJob<Tweet> job = new UploadJob<Tweet>(startId, tweet);
		if (!mList.contains(job)) {
			mList.add(job);
		}
		// The job travels to onHandleIntent as a serializable extra on the same intent.
		intent.putExtra(JOB_BEAN, job);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		UploadJob<Tweet> job = (UploadJob<Tweet>) intent
				.getSerializableExtra(JOB_BEAN);
		// A job cancelled while it waited in the queue is skipped without being started.
		if (!job.isCancel()) {
			if (mUploadProvider.queueUploadJob(job)) {
				job.setListener(mJobListener);
				job.start(new UploadTweetTask(job));
			}
		}
	}

	private UploadJobListener<Tweet> mJobListener = new UploadJobListener<Tweet>() {

		@Override
		public void uploadTaskStarted(UploadJob<Tweet> job) {

		}

		@Override
		public void uploadTaskEnded(UploadJob<Tweet> job) {
			showToast(getString(R.string.view_tweet_publish_send_success));

			Tweet tweet = job.getUploadData();

			if (tweet.getPicturesJson() != null) {
				Type type = new TypeToken<List<FoxBitmap>>() {
				}.getType();

				// Only fields marked with @Expose are read from the pictures JSON.
				gsonBuilder.excludeFieldsWithoutExposeAnnotation();
				Gson gson = gsonBuilder.create();

				
				List<FoxBitmap> listBitmap = gson.fromJson(
						tweet.getPicturesJson(), type);
				List<String> listUri = new ArrayList<String>();
				// A null or empty picture list skips the loop, so Bimp.destory receives an empty
				// list.
				if (!CollectionUtils.isEmpty(listBitmap)) {
					for (FoxBitmap item : listBitmap) {
						listUri.add(item.getUri());
					}
				}
				Bimp.destory(listUri);
			}
			// The provider is told about completion after the picture URIs have been handed to
			// Bimp.destory.
			mUploadProvider.loadCompleted(job);
		}

		@Override
		public void uploadTaskCanceled(UploadJob<Tweet> job) {

		}

		@Override
		public void uploadTaskOccuredErr(UploadJob<Tweet> job, Exception e) {
			// The exception message becomes the toast text before the failure is reported to the
			// provider.
			showToast(e.getMessage());
			mUploadProvider.loadFailed(e, job);
		}
	};

	private void showToast(final String msg) {
		// Posting to the main looper lets the toast show even when a job callback runs off the
		// main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				FoxToast.showToast(AppContext.getInstance(), msg,
						Toast.LENGTH_SHORT);
			}
		});
	}
}
