/*
 * Base for the background album tasks: subclasses supply doInBackground, and the base wraps it
 * with UI callbacks. onPreExecute shows progress. onPostExecute closes it and sends a non-null
 * result to onSucess, or reports a null one to onFailed with a fixed message. Subclasses report
 * errors by publishing an AlbumConnectException; onProgressUpdate then cancels the task and
 * forwards the exception to onFailed. As an Observer, a running task cancels itself when notified
 * with CANCEL_ALL.
 */
package cn.teldebex.xiaoxin.album.task;

import android.content.Context;
import android.os.AsyncTask;

import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.album.AlbumConnectException;

import java.util.Observable;
import java.util.Observer;

public abstract class BaseTask<Input, Result> extends
		AsyncTask<Input, AlbumConnectException, Result> implements Observer {
	private boolean isCancelable = true;
	protected Context mContext;
	private FeedListener feedListener;
	private TaskListener<Result> taskListener;

	public FeedListener getFeedListener() {
		return feedListener;
	}

	public void setFeedListener(FeedListener feedListener) {
		this.feedListener = feedListener;
	}

	public TaskListener<Result> getTaskListener() {
		return taskListener;
	}

	public void setTaskListener(TaskListener<Result> listener) {
		this.taskListener = listener;
	}

	public BaseTask(Context context) {
		this.mContext = context;
	}

	@Override
	protected void onPreExecute() {

		if (feedListener != null)
			feedListener.showProgress();

	}

	@Override
	protected void onPostExecute(Result result) {
		if (feedListener != null)
			feedListener.close();
		if (taskListener != null) {
			if (result != null) {
				if (taskListener != null)
					taskListener.onSucess(result);
			} else {
				if (taskListener != null)
					taskListener.onFailed(new AlbumConnectException(mContext
							.getString(R.string.warn_service_repose_isnull)));
			}
		}

	}

	@Override
	protected abstract Result doInBackground(Input... params);

	@Override
	protected void onProgressUpdate(AlbumConnectException... values) {
		// Cancelling here makes AsyncTask call onCancelled instead of onPostExecute, so onFailed
		// is not called a second time for the null result.
		this.cancel(true);
		if (feedListener != null)
			feedListener.close();
		if (taskListener != null)
			taskListener.onFailed(values[0]);
	}

	@Override
	public void update(Observable arg0, Object arg1) {
		// isCancelable never changes from true here, so any running task stops on CANCEL_ALL.
		if (isCancelable && TaskManager.CANCEL_ALL == (Integer) arg1) {
			if (this.getStatus() == Status.RUNNING) {
				cancel(true);
			}
		}
	}

	public interface TaskListener<Result> {
		public void onSucess(Result obj);

		public void onFailed(AlbumConnectException e);
	}
}
