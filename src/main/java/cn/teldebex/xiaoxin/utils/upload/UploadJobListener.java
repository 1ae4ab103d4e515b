/*
 * Receives an upload job's start, end, cancel and error callbacks, the error with its exception.
 */
package cn.teldebex.xiaoxin.utils.upload;

public interface UploadJobListener<T> {
	void uploadTaskEnded(UploadJob<T> task);
	void uploadTaskCanceled(UploadJob<T> task);
	void uploadTaskStarted(UploadJob<T> task);
	void uploadTaskOccuredErr(UploadJob<T> task, Exception exception);
	
}
