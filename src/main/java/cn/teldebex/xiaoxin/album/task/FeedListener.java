/*
 * Callback pair a task uses to show and then close progress.
 */
package cn.teldebex.xiaoxin.album.task;

public interface FeedListener {
	public void showProgress();

	public void close();
}
