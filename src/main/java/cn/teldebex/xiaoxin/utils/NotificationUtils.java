/*
 * Builds status-bar notifications from incoming XMPP messages and from stored offline message
 * counts, and tells the rest of the app that messages arrived. showNotification handles one
 * message in one of two ways. A chat message is checked against the open-chat cache and the unread
 * count in the XMPP database. A system message goes through a chain of type branches, each gated
 * by a user setting. showOfflineNotification posts one notification for each pending category in a
 * MessageCount. Both put a key_view_type extra on an Intent to Main and pass it to showMsgState,
 * which posts under a fixed id per category, so a later notice of the same kind replaces the
 * earlier one.
 */
package cn.teldebex.xiaoxin.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import cn.teldebex.chat.core.entity.MessageCount;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.entity.ClassBean;
import cn.teldebex.xiaoxin.entity.SysType;
import cn.teldebex.xiaoxin.entity.XmppBean;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.model.NativeSetting;
import cn.teldebex.xiaoxin.service.xmpp.XmppDbTool;
import cn.teldebex.xiaoxin.service.xmpp.XmppMsg;
import cn.teldebex.xiaoxin.view.Main;
import cn.teldebex.xiaoxin.widget.ViewType;

import com.cysano.foxutils.tool.SharedPreferenceUtils;
import com.google.gson.Gson;

import java.util.Map;

public class NotificationUtils {

	/**
	 * Handles at most one notification per message: only the first matching branch posts.
	 */
	public static void showNotification(Context context, XmppMsg xMsg) {
		NativeUtils nativeUtils = NativeUtils.getInstance(context);
		// The settings object must be non-null here, because its getters are called directly
		// without a check.
		NativeSetting nativeSetting = nativeUtils.getNativeSettings();
		Intent intent = new Intent(context, Main.class);
		XmppBean xmppBean = xMsg.getXmppBean();
		XmppDbTool dbTools = nativeUtils.getXmppDbInstance();
		// A message with no bean posts nothing and sends no broadcast.
		if (xmppBean != null) {

			// A sys value below 1 marks a chat message. When chat alerts are off, such a message
			// matches neither branch, because the else-if needs sys of at least 1, so only the
			// broadcast goes out.
			if (xmppBean.getSys() < 1 && nativeSetting.getIsChatMessage()) {
				// Skips the alert while the sender or group is in the current chat cache, as
				// isNotify decides.
				if (isNotify(nativeUtils.getCurChatCache(), xMsg.getUserName(),
						xMsg.getGroupId())) {
					intent.putExtra("key_view_type",
							ViewType.CHAT.toString());
					if (xMsg.getGroupId() != null) {
						// Counts unread messages for this sender in this group. For example, 3
						// unread gives sys_new_pm_group formatted with the user name and 3; a
						// count of 0 posts nothing.
						int newCount = dbTools.countUnreadMsgByName(
								xMsg.getUserName(), xMsg.getGroupId());
						if (newCount > 0)
							showMsgState(
									Constants.VALUE_NOTIFICATION_CHAT_MESSAGE,
									context.getString(R.string.sys_new_pm_group,
											xMsg.getUserName(), newCount),
									intent, context);
					} else {
						// A private message passes a null group id, so the count covers only
						// messages by that user name.
						int newCount = dbTools.countUnreadMsgByName(
								xMsg.getUserName(), null);
						if (newCount > 0)
							showMsgState(
									Constants.VALUE_NOTIFICATION_CHAT_MESSAGE,
									context.getString(R.string.sys_new_pm,
											xMsg.getUserName(), newCount),
									intent, context);
					}
				}

			} else if (xmppBean.getSys() >= 1
					&& xmppBean.getSystemType() != null) {
				// Each branch calls equals on the constant's value, so a null sysType matches no
				// branch instead of throwing. NEW_FEED is gated by the tweet setting and
				// NEW_HOMEWORK by the homework setting. NEW_SHARE and NEW_REPLY have no gate, and
				// every other type needs the notification setting.
				String sysType = xmppBean.getSysType();
				if (nativeSetting.getIsTweet()
						&& SysType.NEW_FEED.getSysTypeValue().equals(sysType)) {// 微社交消息
					intent.putExtra("key_view_type",
							ViewType.TWEET.toString());
					showMsgState(Constants.VALUE_NOTIFICATION_NEW_TWEET, xmppBean.getMsg(), intent, context);
				} else if (SysType.NEW_SHARE.getSysTypeValue().equals(sysType)) {// 新分享
					intent.putExtra("key_view_type",
							ViewType.TWEET.toString());
					showMsgState(Constants.VALUE_NOTIFICATION_NEW_SHARE, xmppBean.getMsg(), intent, context);
				} else if (SysType.NEW_NOTICE.getSysTypeValue().equals(sysType)
						&& nativeSetting.getIsNotification()) {// 新公告
					intent.putExtra("key_view_type",
							ViewType.TWEET_NOTIFIFATION.toString());
					showMsgState(Constants.VALUE_NOTIFICATION_NEW_NOT, xmppBean.getMsg(), intent, context);
				} else if (SysType.NEW_HOMEWORK.getSysTypeValue().equals(
						sysType)
						&& nativeSetting.getIsHomework()) {// 新作业
					intent.putExtra("key_view_type",
							ViewType.TWEET_HOMEWORK.toString());
					showMsgState(Constants.VALUE_NOTIFICATION_NEW_HOMEWORK, xmppBean.getMsg(), intent, context);
				} else if (SysType.NEW_MICRO.getSysTypeValue().equals(sysType)
						&& nativeSetting.getIsNotification()) {// 新微课
					intent.putExtra("key_view_type",
							ViewType.TWEET_WEIKE.toString());
					showMsgState(Constants.VALUE_NOTIFICATION_MIRCO, xmppBean.getMsg(), intent, context);
				} else if (SysType.NEW_CLASS_ALBUM.getSysTypeValue().equals(
						sysType)
						&& nativeSetting.getIsNotification()) {// 班级相册
					intent.putExtra("key_view_type",
							ViewType.TWEET_WEIKE.toString());
					showMsgState(Constants.VALUE_NOTIFICATION_CLASS_ALBUM, xmppBean.getMsg(), intent, context);
				} else if (SysType.NEW_CLASS_FILE.getSysTypeValue()
						.equals(sysType)
						&& nativeSetting.getIsNotification()) {// 班级档案
					intent.putExtra("key_view_type",
							ViewType.TWEET_WEIKE.toString());
					showMsgState(Constants.VALUE_NOTIFICATION_CLASS_FILE, xmppBean.getMsg(), intent, context);
				} else if (SysType.NEW_INFOMATION.getSysTypeValue().equals(
						sysType)
						&& nativeSetting.getIsNotification()) {// 信息集
					intent.putExtra("key_view_type",
							ViewType.TWEET_WEIKE.toString());
					showMsgState(Constants.VALUE_NOTIFICATION_INFOMATION, xmppBean.getMsg(), intent, context);
				} else if (SysType.NEW_PARENT_CHANNEL.getSysTypeValue().equals(
						sysType)
						&& nativeSetting.getIsNotification()) {// 家长频道
					intent.putExtra("key_view_type",
							ViewType.TWEET_WEIKE.toString());
					showMsgState(Constants.VALUE_NOTIFICATION_PARENT_CHANNEL, xmppBean.getMsg(), intent, context);
				} else if (SysType.NEW_TEACHER_CHANEL.getSysTypeValue().equals(
						sysType)
						&& nativeSetting.getIsNotification()) {// 教师频道
					intent.putExtra("key_view_type",
							ViewType.TWEET_WEIKE.toString());
					showMsgState(Constants.VALUE_NOTIFICATION_TEACHER_CHANEL, xmppBean.getMsg(), intent, context);
				} else if (SysType.NEW_EXAM.getSysTypeValue().equals(sysType)
						&& nativeSetting.getIsNotification()) {// 测试推送
					intent.putExtra("key_view_type",
							ViewType.TESTING.toString());
					showMsgState(Constants.VALUE_NOTIFICATION_EXAM, xmppBean.getMsg(), intent, context);
				} else if (SysType.EXAM_REMIND.getSysTypeValue()
						.equals(sysType)
						&& nativeSetting.getIsNotification()) {// 新考试情况
					intent.putExtra("key_view_type",
							ViewType.TWEET_WEIKE.toString());
					showMsgState(Constants.VALUE_NOTIFICATION_EAXM_REMIND, xmppBean.getMsg(), intent, context);
				} else if (SysType.HOMEWORK_REMIND.getSysTypeValue().equals(
						sysType)
						&& nativeSetting.getIsNotification()) {// 新作业情况
					intent.putExtra("key_view_type",
							ViewType.TESTING.toString());
					showMsgState(Constants.VALUE_NOTIFICATION_HOMEWORK_REMIND, xmppBean.getMsg(), intent, context);
				} else if (SysType.CLASS_REVIEW.getSysTypeValue().equals(
						sysType)
						&& nativeSetting.getIsNotification()) {// 班级点评
					// Stores the class id before posting. If the extras JSON is malformed, Gson
					// throws here, so no notification and no broadcast follow.
					saveClassId(nativeUtils, xMsg);
					intent.putExtra("key_view_type",
							ViewType.TESTING.toString());
					showMsgState(Constants.VALUE_NOTIFICATION_CLASS_REVIEW, xmppBean.getMsg(), intent, context);
				} else if (SysType.NEW_GROUP_NOTICE.getSysTypeValue().equals(
						sysType)
						&& nativeSetting.getIsNotification()) {// 群通知
					intent.putExtra("key_view_type",
							ViewType.CHAT.toString());
					showMsgState(Constants.VALUE_NOTIFICATION_GROUP_NOTICE, xmppBean.getMsg(), intent, context);
				} else if (SysType.NEW_GROUP_ALBUM.getSysTypeValue().equals(
						sysType)
						&& nativeSetting.getIsNotification()) {// 群相册
					intent.putExtra("key_view_type",
							ViewType.CHAT.toString());
					showMsgState(Constants.VALUE_NOTIFICATION_GROUP_ALBUM, xmppBean.getMsg(), intent, context);
				} else if (SysType.NEW_GROUP_FILE.getSysTypeValue().equals(
						sysType)
						&& nativeSetting.getIsNotification()) {// 群档案
					intent.putExtra("key_view_type",
							ViewType.CHAT.toString());
					showMsgState(Constants.VALUE_NOTIFICATION_GROUP_FILE, xmppBean.getMsg(), intent, context);
				} else if (SysType.NEW_APPLY.getSysTypeValue().equals(sysType)
						&& nativeSetting.getIsNotification()) {// 申请加入群
					intent.putExtra("key_view_type",
							ViewType.CONTACTS.toString());
					showMsgState(Constants.VALUE_NOTIFICATION_NEW_APPLY, xmppBean.getMsg(), intent, context);
				} else if (SysType.APPLY_SUCCESS.getSysTypeValue().equals(
						sysType)
						&& nativeSetting.getIsNotification()) {// 申请加入群成功
					intent.putExtra("key_view_type",
							ViewType.CHAT.toString());
					showMsgState(Constants.VALUE_NOTIFICATION_APPLY_SUCESS, xmppBean.getMsg(), intent, context);
				} else if (SysType.APPLY_FAIL.getSysTypeValue().equals(sysType)
						&& nativeSetting.getIsNotification()) {// 申请加入群失败
					intent.putExtra("key_view_type",
							ViewType.CHAT.toString());
					showMsgState(Constants.VALUE_NOTIFICATION_APPLY_FAIL, xmppBean.getMsg(), intent, context);
				} else if (SysType.NEW_COMMENT.getSysTypeValue().equals(sysType)
						&& nativeSetting.getIsNotification()) {// 信息或作业被评论
					intent.putExtra("key_view_type",
							ViewType.TWEET_COMMENT_AT_ME.toString());
					showMsgState(Constants.VALUE_NOTIFICATION_NEW_COMMENT, xmppBean.getMsg(), intent, context);
				} else if (SysType.NEW_LIKE.getSysTypeValue().equals(sysType)
						&& nativeSetting.getIsNotification()) {// 信息或作业被赞
					intent.putExtra("key_view_type",
							ViewType.TWEET_COMMENT_AT_ME.toString());
					showMsgState(Constants.VALUE_NOTIFICATION_NEW_LIKE, xmppBean.getMsg(), intent, context);
				} else if (SysType.NEW_CALL_ME.getSysTypeValue().equals(sysType)
						&& nativeSetting.getIsNotification()) {// @信息
					intent.putExtra("key_view_type",
							ViewType.TWEET_COMMENT_AT_ME.toString());
					showMsgState(Constants.VALUE_NOTIFICATION_NEW_AT_ME, xmppBean.getMsg(), intent, context);
				} else if (SysType.NEW_RELATIVE.getSysTypeValue().equals(sysType)
						&& nativeSetting.getIsNotification()) {// 绑定关系
					intent.putExtra("key_view_type",
							ViewType.TWEET_COMMENT_AT_ME.toString());
					showMsgState(Constants.VALUE_NOTIFICATION_NEW_RELATIVE, xmppBean.getMsg(), intent, context);
				} else if (SysType.NEW_REPLY.getSysTypeValue().equals(sysType)) {// 信息或作业回复
					intent.putExtra("key_view_type",
							ViewType.TWEET_COMMENT_AT_ME.toString());
					showMsgState(Constants.VALUE_NOTIFICATION_NEW_REPLY, xmppBean.getMsg(), intent, context);
				}
			}
			// Sent after the branch chain whether or not a notification was posted, carrying the
			// raw sys and sysType so receivers can tell what arrived.
			Intent i = new Intent("cn.teldebex.Message.MESSAGE_RECEIVED");
			i.putExtra("sys", xmppBean.getSys());
			i.putExtra("sysType", xmppBean.getSysType());
			context.sendBroadcast(i);

		}
	}

	/**
	 * Posts one notification for each category that has pending items, up to twelve. Each category
	 * has its own id, so they stand side by side rather than replacing one another.
	 */
	public static void showOfflineNotification(Context context) {
		NativeUtils nativeUtils = NativeUtils.getInstance(context);
		NativeSetting nativeSetting = nativeUtils.getNativeSettings();
		// One Intent is reused for every notification below, and each putExtra overwrites the view
		// type. This works because showMsgState keys each PendingIntent by its id and a new action.
		Intent intent = new Intent(context, Main.class);
		// Every check below reads this one snapshot of counts and flags.
		MessageCount count = nativeUtils.getMessageCount();
		XmppDbTool dbTools = nativeUtils.getXmppDbInstance();

		// The gate uses MessageCount's chat count, but the number shown comes from the database's
		// recent-message count. If that database count is 0, nothing is posted even though the
		// gate passed.
		if (count.getChatMessageCount() > 0) {
			intent.putExtra("key_view_type", ViewType.CHAT.toString());
			int newCount = dbTools.getRecentMessageCount();
			if (newCount > 0)
				showMsgState(
						Constants.VALUE_NOTIFICATION_CHAT_MESSAGE,
						context.getString(R.string.have_new_pm_message,
								newCount), intent, context);
		}

		// Only counts above 0 post, and the count is formatted into the text, for example 5 gives
		// have_new_tweet with 5.
		if (nativeSetting.getIsTweet() && count.getTweetCount() > 0) {
			intent.putExtra("key_view_type", ViewType.TWEET.toString());
			showMsgState(Constants.VALUE_NOTIFICATION_NEW_TWEET, context.getResources().getString(
					R.string.have_new_tweet, count.getTweetCount()), intent,
					context);
		}

		// Notice and homework are boolean flags, not counts, so their texts carry no number.
		if (count.getHasNewNotice() && nativeSetting.getIsNotification()) {
			intent.putExtra("key_view_type",
					ViewType.TWEET_NOTIFIFATION.toString());
			showMsgState(Constants.VALUE_NOTIFICATION_NEW_NOT,
					context.getResources()
							.getString(R.string.have_new_notification), intent,
					context);
		}

		if (count.getHasNewHomeWork() && nativeSetting.getIsHomework()) {
			intent.putExtra("key_view_type",
					ViewType.TWEET_HOMEWORK.toString());
			showMsgState(Constants.VALUE_NOTIFICATION_NEW_HOMEWORK,
					context.getResources().getString(R.string.have_new_homework),
					intent, context);
		}

		// These five categories all open TWEET_WEIKE but use separate ids, so each keeps its own
		// entry.
		if (count.isNewMicro() && nativeSetting.getIsNotification()) {
			intent.putExtra("key_view_type",
					ViewType.TWEET_WEIKE.toString());
			showMsgState(Constants.VALUE_NOTIFICATION_MIRCO, context.getResources()
					.getString(R.string.have_new_mirco), intent, context);
		}

		if (count.isNewClassAlbum() && nativeSetting.getIsNotification()) {
			intent.putExtra("key_view_type",
					ViewType.TWEET_WEIKE.toString());
			showMsgState(Constants.VALUE_NOTIFICATION_CLASS_ALBUM,
					context.getResources()
							.getString(R.string.have_new_class_album), intent,
					context);
		}

		if (count.isNewClassFile() && nativeSetting.getIsNotification()) {
			intent.putExtra("key_view_type",
					ViewType.TWEET_WEIKE.toString());
			showMsgState(Constants.VALUE_NOTIFICATION_CLASS_FILE, context.getResources()
					.getString(R.string.have_new_class_file), intent, context);
		}

		if (count.isNewInfomation() && nativeSetting.getIsNotification()) {
			intent.putExtra("key_view_type",
					ViewType.TWEET_WEIKE.toString());
			showMsgState(Constants.VALUE_NOTIFICATION_INFOMATION,
					context.getResources().getString(R.string.have_new_message),
					intent, context);
		}

		if (count.isNewParentChannel() && nativeSetting.getIsNotification()) {
			intent.putExtra("key_view_type",
					ViewType.TWEET_WEIKE.toString());
			showMsgState(Constants.VALUE_NOTIFICATION_PARENT_CHANNEL, context.getResources().getString(
					R.string.have_new_parent_channel), intent, context);
		}

		if (count.isNewTeacherChannel() && nativeSetting.getIsNotification()) {
			intent.putExtra("key_view_type",
					ViewType.TWEET_WEIKE.toString());
			showMsgState(Constants.VALUE_NOTIFICATION_TEACHER_CHANEL, context.getResources().getString(
					R.string.have_new_teacher_channel), intent, context);
		}

		if (count.isNewExam() && nativeSetting.getIsNotification()) {
			intent.putExtra("key_view_type",
					ViewType.TESTING.toString());
			showMsgState(Constants.VALUE_NOTIFICATION_EXAM, context.getResources()
					.getString(R.string.have_new_exam), intent, context);
		}

		// Posted under the literal id 17, so cancel must be given that same number to remove it.
		if (count.getCount() > 0) {
			intent.putExtra("key_view_type",
					ViewType.TWEET_COMMENT_AT_ME.toString());
			showMsgState(
					17,
					context.getResources().getString(
							R.string.have_messages_at_me, count.getCount()),
					intent, context);
		}

		// Sent on every call, unlike in showNotification, and without the sys and sysType extras.
		Intent i = new Intent("cn.teldebex.Message.MESSAGE_RECEIVED");
		context.sendBroadcast(i);
	}

	/**
	 * A null context or an empty id list does nothing. The manager is looked up again for each id,
	 * and a null manager skips that id.
	 */
	public static void cancel(Context cxt, int... idarray) {
		if (cxt != null) {
			for (int id : idarray) {
				NotificationManager mNotificationManager = NativeUtils
						.getInstance(cxt).getNotificationManager();
				if (mNotificationManager != null)
					mNotificationManager.cancel(id);
			}

		}
	}

	/**
	 * Reads the class id from the message's JSON extras and saves it under key_class_id. Null
	 * extras yield a null bean, so nothing is stored.
	 */
	private static void saveClassId(NativeUtils nativeUtils, XmppMsg xMsg) {
		SharedPreferenceUtils prefer = nativeUtils.getSharedPreferenceUtils();
		String json = xMsg.getExtras();
		ClassBean args = new Gson().fromJson(json, ClassBean.class);
		if (args != null)
			prefer.put("key_class_id", args.getClassId());
	}

	/**
	 * curChatCache maps user names (keys) to group ids (values). A group message is suppressed when its id
	 * is any value in the map, and a private one when the sender is a key. A null map throws.
	 */
	private static boolean isNotify(Map<String, String> curChatCache, String userName,
			String groupId) {
		if (groupId != null)
			return !curChatCache.containsValue(groupId);
		else
			return !curChatCache.containsKey(userName);
	}

	/**
	 * Posts or replaces the notification with this id. The given intent is changed in place by
	 * setAction below.
	 */
	public static void showMsgState(int id, String msg, Intent intent,
			Context context) {
		int icon = R.drawable.ic_launcher;
		// Uses the legacy Notification constructor: launcher icon, msg as ticker text, and the
		// current time as the event time.
		Notification notification = new Notification(icon, msg,
				System.currentTimeMillis());
		notification.flags |= Notification.FLAG_AUTO_CANCEL; // 点击通知栏后删除该通知
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;

		// If settings are null, neither sound nor vibration is added and only the lights remain.
		NativeSetting nativeSetting = NativeUtils.getInstance(context)
				.getNativeSettings();
		if (nativeSetting != null && nativeSetting.getIsSoundRemind())
			notification.defaults |= Notification.DEFAULT_SOUND;
		if (nativeSetting != null && nativeSetting.getIsVibrateRemind())
			notification.defaults |= Notification.DEFAULT_VIBRATE;

		// PendingIntent matching ignores extras. With flags 0, an intent equal to an earlier one
		// would get that earlier PendingIntent with its old view type. A timestamp action and the
		// notification id as request code keep them apart, and the action also changes the
		// caller's intent.
		intent.setAction(String.valueOf(System.currentTimeMillis()));
		PendingIntent pendingintent = PendingIntent
				.getActivity(context, id, intent, 0);
		// The title is always R.string.notification, and msg is the body text.
		notification.setLatestEventInfo(context,
				context.getString(R.string.notification), msg, pendingintent);
		// Posting under an id already on screen replaces that entry, so two chat senders in a row
		// leave only the later text.
		NativeUtils.getInstance(context).getNotificationManager()
				.notify(id, notification);
	}

}
