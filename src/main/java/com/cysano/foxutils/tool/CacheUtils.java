/*
 * Caches Serializable objects as files in the app's private files directory: saveObject writes one
 * with Java serialization, readObject checks that the file exists and reads it back, and
 * isCacheDataFailure compares the file's modification time with cacheTime. The context must be
 * set, through the constructor or setContext, before any file method runs. clearCacheFolder works
 * on whatever directory it is given.
 */
package com.cysano.foxutils.tool;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 对象缓存：把可序列化的对象保存为应用私有目录(getFilesDir)中的文件。
 * 作为bean使用时由配置文件设置context和cacheTime。
 */
public class CacheUtils {

	/**
	 * 缓存的有效时间(毫秒)，0表示不会失效
	 */
	private long cacheTime;

	private Context context;

	public CacheUtils() {
	}

	public CacheUtils(long cacheTime, Context context) {
		this.cacheTime = cacheTime;
		this.context = context;
	}

	public void setCacheTime(long cacheTime) {
		this.cacheTime = cacheTime;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * 保存对象，失败时返回false
	 */
	public boolean saveObject(Serializable ser, String file) {
		ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream(context.openFileOutput(file,
					Context.MODE_PRIVATE));
			out.writeObject(ser);
			out.flush();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			close(out);
		}
	}

	/**
	 * 读取对象，文件不存在或无法读取时返回null
	 */
	public Object readObject(String file) {
		if (!isExistDataCache(file)) {
			return null;
		}
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(context.openFileInput(file));
			// The caller casts the result; a class change between save and read makes this throw,
			// and the method returns null.
			return in.readObject();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			close(in);
		}
	}

	public boolean isExistDataCache(String file) {
		return context.getFileStreamPath(file).exists();
	}

	/**
	 * 缓存是否已失效：文件不存在，或者设置了有效时间且文件早于有效时间
	 */
	public boolean isCacheDataFailure(String file) {
		File data = context.getFileStreamPath(file);
		if (!data.exists()) {
			return true;
		}
		// For example, with cacheTime 60000 a file written 90 seconds ago is stale and one written
		// 30 seconds ago is not.
		return cacheTime > 0
				&& System.currentTimeMillis() - data.lastModified() > cacheTime;
	}

	public boolean deleteCache(String file) {
		return context.deleteFile(file);
	}

	/**
	 * 删除目录(包括子目录)中修改时间早于curTime的文件
	 * 
	 * @return 删除的文件数
	 */
	public int clearCacheFolder(File dir, long curTime) {
		int deletedFiles = 0;
		if (dir != null && dir.isDirectory()) {
			File[] children = dir.listFiles();
			if (children != null) {
				for (File child : children) {
					// Subdirectories are walked but never deleted themselves, and only files that
					// were actually deleted are counted.
					if (child.isDirectory()) {
						deletedFiles += clearCacheFolder(child, curTime);
					} else if (child.lastModified() < curTime && child.delete()) {
						deletedFiles++;
					}
				}
			}
		}
		return deletedFiles;
	}

	private void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
