/*
 * Broadcasts group album change events. Callers share the single eagerly created instance,
 * observers register on it, and freshPic sends them a type string.
 */
package cn.teldebex.xiaoxin.album.task;

import java.util.Observable;

/**
 * 观察者，群岛群相册相关变化
 * 
 */
@SuppressWarnings("deprecation")
public class GroupPicUpdateManager extends Observable
{
	private static GroupPicUpdateManager instance = new GroupPicUpdateManager();
	/**
	 * PIC, NOTICE and FILE are the type values meant for freshPic, though freshPic accepts any
	 * string.
	 */
	public static final String PIC = "pic";// 更新群岛群相册
	public static final String NOTICE = "notice";// 更新群岛群提醒
	public static final String FILE = "file";// 更新所有文件

	public static GroupPicUpdateManager getInstance()
	{
		return instance;
	}

	private GroupPicUpdateManager()
	{
	}

	/**
	 * 更新相册的提醒
	 */
	public void freshPic(String type)
	{
		// setChanged must come first, because Observable.notifyObservers does nothing unless the
		// changed flag is set.
		this.setChanged();
		this.notifyObservers(type);
	}
}
