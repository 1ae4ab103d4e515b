/*
 * Single shared Observable that hands an advertisement to every registered observer just before it
 * is displayed.
 */
package cn.teldebex.xiaoxin.common.ad;

import cn.teldebex.xiaoxin.entity.Advertisement;

import java.util.Observable;

/**
 * 广告观察者状态管理者
 * 
 */
public class AdStatusManager extends Observable {

	private static AdStatusManager instance = new AdStatusManager();

	public static AdStatusManager getInstance() {
		return instance;
	}

	private AdStatusManager() {
	}

	/**
	 * 当广告页将要显示时调用该方法
	 */
	public void notifyAdWillShow(Advertisement ad) {
		// notifyObservers does nothing unless the changed flag is set first.
		setChanged();
		notifyObservers(ad);
	}
}
