/*
 * Callback receiving a message and the status its send operation ended with.
 */
package cn.teldebex.xiaoxin.chat;

import cn.teldebex.xiaoxin.utils.upload.OperatingStatus;

public interface MessageObserver<T> {
	void msgSendCommplted(OperatingStatus status, T msg);
}
