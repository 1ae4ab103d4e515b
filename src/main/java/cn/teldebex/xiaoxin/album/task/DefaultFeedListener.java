/*
 * Shows a LoadingWindow anchored to the given view while a task runs, and dismisses it on close.
 */
package cn.teldebex.xiaoxin.album.task;

import android.view.View;

import com.elrazo.multiselectalbum.LoadingWindow;

public class DefaultFeedListener implements FeedListener {
	private View parent;
	private LoadingWindow mLoading;

	public DefaultFeedListener(View parent) {
		this.parent = parent;
	}

	@Override
	public void showProgress() {
		mLoading = new LoadingWindow(parent.getContext(), parent);
		mLoading.show();
	}

	@Override
	public void close() {
		// Calling close before showProgress does nothing; each showProgress call creates a new
		// window.
		if (mLoading != null)
			mLoading.dismiss();
	}
}
