package cn.teldebex.xiaoxin.model;

/**
 * 线程状态枚举声明
 *
 */
public enum ThreadStatus {

	/** 等待中 */
	PENDING,
	
	/** 运行中 */
	RUNNING,
	
	/** 结束(成功/失败) */
	FINISHED
}
