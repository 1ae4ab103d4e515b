package cn.teldebex.xiaoxin.common.listener;

import cn.teldebex.tweet.entity.Attachment;
import cn.teldebex.xiaoxin.model.TweetItem;

/**
 * 信息点击监听
 * 
 */
public interface OnTweetActionListener {

	/**
	 * 点击了投票
	 * 
	 * @param voteId
	 * @param voteItemId
	 * @param tweeetItem
	 * @param position
	 */
	public void onVoteButtonClicked(String voteId, String voteItemId,
			TweetItem tweeetItem, int position);

	/**
	 * 点击了附件
	 * 
	 * @param attachment
	 */
	public void onFileButtonClicked(Attachment attachment);

	/**
	 * 点击了链接
	 * 
	 * @param attachment
	 */
	public void onLinkButtonClicked(Attachment attachment);

	/**
	 * 点击了播放
	 * 
	 * @param tweet
	 * @param position
	 */
	public void onPlayButtonClicked(TweetItem tweet, int position);

	/**
	 * 点击开始播放
	 * 
	 * @param tweet
	 * @param position
	 */
	public void onStartPlayButtonClicked(TweetItem tweet, int position);

	/**
	 * 点击暂停
	 * 
	 * @param tweet
	 * @param position
	 * 
	 */
	public void onPauseButtonClicked(TweetItem tweet, int position);

	/**
	 * 点击图片列表的事件
	 * 
	 * @param index
	 * @param tweet
	 */
	public void onGalleryItemClicked(int index, TweetItem tweet);

	/**
	 * 显示弹出按钮
	 * 
	 * @param tweet
	 * @param position
	 */
	public void onOperationsShow(TweetItem tweet, int position);

	/**
	 * 点击了信息
	 * 
	 * @param tweet
	 * @param postion
	 */
	public void onTweetClicked(TweetItem tweet, int postion);
}
