package cn.teldebex.xiaoxin.utils.upload;

/**
 * 操作状态
 * 
 */
public enum OperatingStatus {
	PENDING,

	/**
	 * The operation has been canceled and the upload job deleted
	 */
	CANCELED,

	/**
	 * The upload is running
	 */
	RUNNING,

	/**
	 * The operation has finished successfully
	 */
	FINISHED,

	/**
	 * The operation has ended in an error
	 */
	ERRED;

}
