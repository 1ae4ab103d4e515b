/*
 * Callback for a play-control action code, with the ramId and audio URL it concerns.
 */
package cn.teldebex.xiaoxin.common.listener;

public interface AudioPlayActionListener {

	/**
	 * 点击“RadioGroup”下“播放”、“暂停”、等按钮后调用
	 * 
	 * @param action
	 *            点击了哪个按钮，是播放、暂停、还是停止播放
	 */
	void onPlayActionListenner(int action, String ramId, String audioUrl);

}
