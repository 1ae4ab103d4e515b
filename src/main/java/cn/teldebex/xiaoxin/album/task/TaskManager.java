/*
 * A single shared Observable whose cancelAll sends CANCEL_ALL to all observers; each observer
 * decides how to react.
 */
package cn.teldebex.xiaoxin.album.task;

import java.util.Observable;

/**
 * 任务管理类
 * 
 * @ClassName: TaskManager
 */
public class TaskManager extends Observable {
	/**
	 * This is a boxed Integer, so observers should compare it with equals.
	 */
	public static final Integer CANCEL_ALL = 1;
	private static TaskManager instance = new TaskManager();

	public static TaskManager getInstance() {
		return instance;
	}

	private TaskManager() {
	}

	/**
	 * 取消所有线程
	 * 
	 * @Title: cancelAll
	 * @return void
	 */
	public void cancelAll() {
		setChanged();
		notifyObservers(CANCEL_ALL);
	}
}
