/*
 * Publishes a comment: params[0] supplies the text, params[1] must be the TweetItem being
 * commented on, and params[2] may be a TweetCommentItem this comment replies to. The comment is
 * filled in from the current host and sent through TweetCommentServiceImpl. On success the
 * returned id replaces the local one, the comment is added to the tweet item, its comment count
 * goes up and the matching cached list is refreshed. On failure an AlbumConnectException goes to
 * publishProgress and the task returns false.
 */
package cn.teldebex.xiaoxin.album.task;

import android.content.Context;

import cn.teldebex.tweet.entity.TweetComment;
import cn.teldebex.tweet.service.TweetCommentService;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.album.AlbumConnectException;
import cn.teldebex.xiaoxin.manager.tweet.TweetCommentServiceImpl;
import cn.teldebex.xiaoxin.model.TweetCommentItem;
import cn.teldebex.xiaoxin.model.TweetItem;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.model.FoxBitmap;

import java.util.Date;
import java.util.List;

/**
 * 评论任务
 * 
 * @ClassName: PubCommentTask
 * 
 */
public class PubCommentTask extends BaseTask<Object, Boolean> {

	public PubCommentTask(Context mContext) {
		super(mContext);
	}

	@Override
	protected Boolean doInBackground(Object... params) {
		// 参数长度不正确
		if (params.length < 3) {
			return false;
		}
		// 初始化评论
		TweetComment comment = new TweetComment();
		comment.setId(StringUtils.getUUID());
		comment.setChildren(null);
		comment.setContent(params[0].toString());
		comment.setCreateDate(new Date());
		comment.setModule("feed");
		// 获取AppContent对象
		AppContext appContext = AppContext.getInstance();
		// 获取头像
		FoxBitmap photo = appContext.getHost().getPhoto();
		// The photo JSON is set only when the host has a photo; otherwise it stays unset.
		if (photo != null) {
			comment.setPhotoJson(appContext.expandGson().toJson(photo));
		}
		// 获取TweetItem对象并验证
		if (params[1] != null && params[1] instanceof TweetItem) {
			TweetItem currentTweetItem = (TweetItem) params[1];
			comment.setTweet(currentTweetItem.toTweet());
			// 设置评论者名称
			comment.setPublisherName(appContext.getHost().getName());
			// 获取被评论者对象
			TweetCommentItem parent = null;
			if (params[2] != null && params[2] instanceof TweetCommentItem) {
				parent = (TweetCommentItem) params[2];
			}
			// 设置被评论者信息
			if (parent != null) {
				comment.setParent(parent);
				comment.setParentId(parent.getId());
				comment.setReplyName(parent.getPublisherName());
				// The reply uid comes from the parent's photo id, so a parent without a photo
				// gives a null uid.
				comment.setReplyUid(parent.getPhoto() == null ? null : parent.getPhoto().getId());
			} else {
				comment.setParent(null);
				comment.setParentId(null);
				comment.setReplyName(null);
				comment.setReplyUid(null);
			}

			// 执行发表评论
			TweetCommentService tweetCommentService = new TweetCommentServiceImpl();
			String commentId;
			try {
				// Any exception from the service is wrapped with its message, and the tweet item
				// is left unchanged.
				commentId = tweetCommentService.publishComment(appContext.getHost().getId(), comment, mContext);
			} catch (Exception e) {
				publishProgress(new AlbumConnectException(e.getMessage()));
				return false;
			}
			comment.setId(commentId);
			TweetCommentItem commentItem = new TweetCommentItem(comment);
			// 添加评论并更新评论数
			currentTweetItem.addTweetCommentItem(commentItem);
			// The count is bumped locally by one (4 becomes 5) rather than re-read from the
			// server.
			currentTweetItem.setCommentsCount(currentTweetItem.getCommentsCount() + 1);
			// 刷新涉及的缓存
			reflushCaches(currentTweetItem);
		} else {
			publishProgress(new AlbumConnectException("not found TweetItem"));
			return false;
		}

		return true;
	}

	/**
	 * 刷新对评论所在的列表的缓存
	 * 
	 * @Title: reflushCaches
	 * @param currentTweetItem
	 * @return void
	 */
	private void reflushCaches(TweetItem currentTweetItem) {
		// The data type picks the list to refresh: "type_tweet" items are looked up in the square
		// list and "type_square" items in the tweet list. Any other type returns without touching
		// the caches.
		String fromViewType = currentTweetItem.getDataType();
		AppContext appContext = AppContext.getInstance();
		List<TweetItem> tweetItems;
		int index;
		if ("type_tweet".equals(fromViewType)) {
			tweetItems = appContext.getSquareTweetItems();
			index = tweetItems.indexOf(currentTweetItem);
		} else if ("type_square".equals(fromViewType)) {
			tweetItems = appContext.getTweetItems();
			index = tweetItems.indexOf(currentTweetItem);
		} else {
			return;
		}
		// indexOf matches with equals. When found, the entry is replaced at the same position and
		// the cache is flushed; when not found, the list and cache stay as they are.
		if (index != -1) {
			tweetItems.remove(index);
			tweetItems.add(index, currentTweetItem);
			appContext.flushTweetCache();
		}
	}

}
