/*
 * Receives each upload item's new status from the manager's notifyObservers.
 */
package cn.teldebex.xiaoxin.utils.upload;

public interface UploadObserver<T> {
	public void onUploadStatusChanged(T t, OperatingStatus status);
}
