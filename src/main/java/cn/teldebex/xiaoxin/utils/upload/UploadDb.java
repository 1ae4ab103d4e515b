/*
 * Persistence contract for upload data of type T: reads stored jobs and failed items, removes
 * them, and records a numeric upload status per item.
 */
package cn.teldebex.xiaoxin.utils.upload;

import com.lidroid.xutils.db.DbException;

import java.util.ArrayList;
import java.util.List;

public interface UploadDb<T> {
	ArrayList<UploadJob<T>> getAllUploadJobs();

	ArrayList<UploadJob<T>> getUploadFailedJobs();

	List<T> getUploadFailedDatas();

	void remove(UploadJob<T> job) throws DbException;

	void setStatus(T t, int statusCode) throws DbException;

	boolean addToLibrary(T t);

	void removeFromLibrary(T t) throws DbException;
}
