package cn.teldebex.xiaoxin.media;

/**
 * Callbacks from XxinMediaPlayer. onVoiceProgress receives the position in whole seconds.
 */
public interface MediaplayerListener<T> {
	/**
	 * 播放准备
	 */
	public boolean onVoicePrepare();

	/**
	 * 播放开始
	 */
	public boolean onVoiceStart();

	/**
	 * 播放暂停
	 */
	public void onVoicePause();

	/**
	 * 播放停止
	 */
	public void onVoiceStop(T source);

	/**
	 * 播放流异常
	 */
	public void onVoiceStreamError();

	/**
	 * 播放内容改变
	 */
	public void onVoiceChanged();

	/**
	 * 获取播放进度
	 * 
	 * @param position
	 *            当前进度
	 */
	public void onVoiceProgress(int position);
}
