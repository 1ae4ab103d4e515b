/*
 * Holds one shared login status and pushes each change to registered observers; updateLoginStatus
 * stores the status before notifying, so getCurStatus already returns the new value inside
 * observer callbacks.
 */
package cn.teldebex.xiaoxin.service.xmpp;

import java.util.Observable;

//UI更新观察者--观察者模式（单例）
public class LoginObservable extends Observable {
	private static LoginObservable instance;

	private LoginStatus curStatus;

	public LoginStatus getCurStatus() {
		return curStatus;
	}

	private LoginObservable() {
	}

	public static synchronized LoginObservable getInstance() {
		if (instance == null) {
			instance = new LoginObservable();
		}
		return instance;
	}

	public void updateLoginStatus(LoginStatus status) {
		curStatus = status;
		setChanged();
		notifyObservers(status);
	}

	public enum LoginStatus {
		LOGINING, SUCCESS, FAIL
	}
}
