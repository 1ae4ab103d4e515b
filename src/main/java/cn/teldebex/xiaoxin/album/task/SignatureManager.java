/*
 * A single shared Observable that pushes a SignatureModel to every registered observer whenever
 * freshSignature is called.
 */
package cn.teldebex.xiaoxin.album.task;

import cn.teldebex.xiaoxin.album.model.SignatureModel;

import java.util.Observable;

/**
 * 签名刷新通知消息管理类
 * 
 * @ClassName: SignatureManager
 */
public class SignatureManager extends Observable {
	private static SignatureManager instance = new SignatureManager();

	public static SignatureManager getInstance() {
		return instance;
	}

	private SignatureManager() {
	}

	/**
	 * 发送签名刷新的消息
	 * 
	 * @Title: freshSignature
	 * @return void
	 */
	public void freshSignature(SignatureModel model) {
		// Observable.notifyObservers does nothing unless the changed flag is set, and it clears
		// the flag again afterwards.
		setChanged();
		notifyObservers(model);
	}
}
