/*
 * Static helpers that start the app's chat, tweet and publishing screens with the extras those
 * screens read. It also wraps @names in colored font tags for HTML display.
 */
package cn.teldebex.xiaoxin.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.teldebex.xiaoxin.manager.dto.ForumDTO;
import cn.teldebex.xiaoxin.model.TweetItem;
import cn.teldebex.xiaoxin.view.AppComingView;
import cn.teldebex.xiaoxin.view.FleafChatView;
import cn.teldebex.xiaoxin.view.HWAddHomeWorkActivity;
import cn.teldebex.xiaoxin.view.TweetCommentView;
import cn.teldebex.xiaoxin.view.TweetPubView;
import cn.teldebex.xiaoxin.widget.ViewType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UIUtils {
	
	public static final String TAG="Xiaoxin-UIUtils";

	public static void toChatView(Context context, String uName, String name) {
		Intent intent = new Intent(context, FleafChatView.class);
		intent.putExtra("key_contact_id", uName);
		intent.putExtra("key_contact_name", name);
		context.startActivity(intent);
	}

	public static void toChatView(Context context, String groupId, ForumDTO forum) {
		Intent intent = new Intent(context, FleafChatView.class);
		intent.putExtra("key_forum_dto", forum);
		intent.putExtra("key_contact_id", groupId);
		context.startActivity(intent);
	}

	public static void toAppComingView(Context context) {
		Intent intent = new Intent(context, AppComingView.class);
		context.startActivity(intent);
	}

	/**
	 * Which extras are sent depends on the source view. MAIN and SQUARE send the list index,
	 * TWEET_AT_ME sends the item id, and the comment and praise views send the module id.
	 * CLASS_PICTURE sends the whole item, and any other view type sends only the view type.
	 */
	public static void toTweetDetailView(int tweetIndex, TweetItem tweetItem,
			ViewType fromViewType, Context context) {
		Intent intent = new Intent(context, TweetCommentView.class);
		// For MAIN and SQUARE, tweetItem is never read, so it may be null there. A null
		// fromViewType throws at the final toString.
		if (fromViewType == ViewType.MAIN || fromViewType == ViewType.SQUARE) {
			intent.putExtra("key_tweet_index", tweetIndex);
		} else if (fromViewType == ViewType.TWEET_AT_ME) {// @我，从item的tweetId跳转到互动列表
			intent.putExtra("key_tweet_id", tweetItem.getId());
			intent.putExtra("key_tweet_module", tweetItem.getModule());
		} else if (fromViewType == ViewType.TWEET_COMMENT_AT_ME) {// 新评论和和新回复，从item的id跳转到互动列表
			Log.d(TAG, "tweetItem.getModuleId() = " + tweetItem.getModuleId());
			intent.putExtra("key_tweet_id", tweetItem.getModuleId());
			intent.putExtra("key_tweet_module", tweetItem.getModule());
		} else if (fromViewType == ViewType.TWEET_PRAISE_ME) {// 新赞，从item的id跳转到互动列表
			intent.putExtra("key_tweet_id", tweetItem.getModuleId());
			intent.putExtra("key_tweet_module", tweetItem.getModule());
		} else if (fromViewType == ViewType.CLASS_PICTURE) {// 班级相册，传入整条动态
			intent.putExtra("key_tweet_entry", tweetItem);
		}
		intent.putExtra("key_view_type", fromViewType.toString());
		context.startActivity(intent);
	}

	public static void toTweetPubView(Context context, ViewType viewType) {
		Intent intent = new Intent(context, TweetPubView.class);
		// Homework publishing goes to its own activity. The view type travels as the enum itself,
		// not as its string as elsewhere.
		if(viewType == ViewType.TWEET_PUB_HOMEWORK)
			intent = new Intent(context, HWAddHomeWorkActivity.class);
		intent.putExtra("key_tweet_type", viewType);
		context.startActivity(intent);
	}

	/**
	 * 高亮处理@名字
	 */
	public static String highlightAtName(String raw) {

		// \w without the Unicode flag matches only ASCII letters, digits and underscore, so "hi
		// @Tom!" becomes "hi <font color=\"#4E95AB\">@Tom</font>!". A name in Chinese characters
		// is left unchanged. The matched group never contains $ or a backslash, so
		// appendReplacement copies it literally.
		Pattern p = Pattern.compile("(@\\w+)");
		Matcher m = p.matcher(raw);
		StringBuffer sb = new StringBuffer();
		String pre = "<font color=\"#4E95AB\">";
		String end = "</font>";
		while (m.find()) {
			m.appendReplacement(sb, pre + m.group(1) + end);
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
