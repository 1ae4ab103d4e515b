/*
 * Polls the server for new-message counts while a user is logged in and turns changes into system
 * notifications and an app-wide broadcast. onStartCommand rebuilds the bean-backed
 * ConversationService and HttpUtils and sets the poll interval from preferences. If a network is
 * present, it starts a MessagePollManager. A connectivity receiver starts or stops that same poll
 * as the network changes. Each tick calls requestServletData, which fetches counts as JSON, stores
 * them in NativeUtils, notifies what is new and broadcasts MESSAGE_RECEIVED. Static ids and flags
 * remember what was already notified across ticks.
 */
package cn.teldebex.xiaoxin.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Log;

import cn.dorrolor.foxioc.bean.BeanFactory;
import cn.dorrolor.foxioc.xmlbeanfactory.XmlBeanFactory;
import cn.teldebex.chat.core.entity.MessageCount;
import cn.teldebex.chat.core.exception.LeChatException;
import cn.teldebex.chat.core.service.ConversationService;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.manager.MessagePollManager;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.model.ContactItem;
import cn.teldebex.xiaoxin.model.NativeSetting;
import cn.teldebex.xiaoxin.utils.NativeUtils;
import cn.teldebex.xiaoxin.view.Main;
import cn.teldebex.xiaoxin.widget.ViewType;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.foxutils.tool.SharedPreferenceUtils;

/**
 * 监控用户是否有新消息
 * 
 */
public class MessageService extends Service {
	public static final String TAG = "Xiaoxin-MessageService";
	/**
	 * These static fields outlive one service instance. onDestroy resets the flags, ids and poll but
	 * not the bean factory or httpUtils.
	 */
	private static BeanFactory beanFactory;
	private static ConversationService conversationService;
	private static long messageId = 0; // 无效值是0
	/**
	 * Highest tweet feed id already notified. Only a larger id notifies again.
	 */
	private static long feedId;

	private MessagePollManager mMessagePoll;
	private SharedPreferenceUtils sharedPreferenceUtils;
	private NativeSetting nativeSetting;
	private AppContext appContext;
    private NetworkStateReceiver networkStateReceiver;
	private static HttpUtils httpUtils;
	/**
	 * Last seen homework and notice flags. showNotification compares against them with XOR, so
	 * only a false-to-true change notifies.
	 */
	private static boolean hasHomework = false;
	private static boolean hasNotification = false;
	private static boolean hasNewExam = false;
	private static boolean hasNewMirco = false;
	/**
	 * Static callback given to every MessagePollManager built here. initPoll creates it once, and
	 * a logged-out tick or onDestroy resets it to null.
	 */
	private static MessagePollManager.Poll poll;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = (AppContext) getApplication();
		nativeSetting = appContext.getNativeSetting();
		sharedPreferenceUtils = SharedPreferenceUtils.getInstances(
				"account_settings", this);
		networkStateReceiver = new NetworkStateReceiver();
		// 配置监听网络变化receiver
		registerReceiver(networkStateReceiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * 服务开始
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Settings missing at onCreate are loaded here, because showNotification does nothing
		// while nativeSetting is null.
		if (nativeSetting == null) {
			appContext = (AppContext) getApplication();
			appContext.loadNativeSettings();
			nativeSetting = appContext.getNativeSetting();
		}
		// The bean factory and both services are rebuilt on every start command, replacing the
		// static instances.
		beanFactory = new XmlBeanFactory("beans.xml", getApplicationContext());
		conversationService = (ConversationService) beanFactory
				.getBean("conversationService");
		httpUtils = (HttpUtils) beanFactory.getBean("httpUtils");
		// 获取轮询时间间隔
		int timeCycle = getSharedPreferenceUtils().getInt(
				"key_settings_message_interval", 1);
		// A missing setting defaults to index 1, which getWaitTime maps to 60000 ms. The result
		// goes into the global Constants.INTERVAL.
		Constants.INTERVAL = getWaitTime(timeCycle);
		// 判断是否登录
		ContactItem nowContact = appContext.getHost();
		if (nowContact == null || StringUtils.isBlank(nowContact.getId())) {
			// 已经登出
			return super.onStartCommand(intent, flags, startId);
		}
		// The callback must exist before initMessagePollManager, which passes it to the new
		// manager.
		initPoll(); // 创建回调处理方法
		// 有网没网，不能瞎玩
		if (httpUtils.getNetworkType() != -1) {
			// An existing manager is left as it is, so repeated start commands do not build a
			// second poll.
			if (mMessagePoll == null) {
				initMessagePollManager();
				mMessagePoll.StartPoll();
			}
			Log.d(TAG, "启动MessageService-hostId = " + nowContact.getId());
		} else {
			Log.d(TAG, "木有网，怎么玩");
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void initPoll() {
		if(poll == null) {
	        poll = new MessagePollManager.Poll() {
	            @Override
	            public void requestPoll() {
	                requestServletData();
	            }
	        };
		}
	}
	
	@Override
	public void onDestroy() {
		hasHomework = false;
		hasNotification = false;
		hasNewExam = false;
		hasNewMirco = false;
		messageId = 0;
		feedId = 0;
		if (mMessagePoll != null) {
			mMessagePoll.StopPoll();
			mMessagePoll = null;
		}
		poll = null;
		if (networkStateReceiver != null) {
			unregisterReceiver(networkStateReceiver);
		}
		Log.d(TAG, "结束MessageService");
		super.onDestroy();
	}

	/** 内部类，实现BroadCast广播接收者具体功能 */
	class NetworkStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A logged-out tick may have nulled the callback and the manager, so both are rebuilt
			// before use.
			initPoll();
			// 获得网络连接服务
			ConnectivityManager connManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
	
			if (mMessagePoll == null) {
				initMessagePollManager();
			}
			if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
				// 已连接或正在连接
				mMessagePoll.StartPoll();
			} else {
				mMessagePoll.StopPoll();
			}
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void initMessagePollManager() {
		mMessagePoll = new MessagePollManager(poll);
	}

	/**
	 * 检查消息
	 */
	private void requestServletData() {
		ContactItem nowContact = appContext.getHost();
		// When the host is gone, the tick discards the manager and callback. The next start
		// command or connectivity broadcast recreates them.
		if (nowContact == null || StringUtils.isBlank(nowContact.getId())) {
			// 已经登出
			if (mMessagePoll != null) {
				mMessagePoll.StopPoll();
				mMessagePoll = null;
				poll = null;
			}
			return;
		}
		// A blank or "-1" tweet id falls back to the stored key_max_tweet_id, which itself
		// defaults to "-1".
		if (StringUtils.isBlank(AppContext.latestTweetId)
				|| "-1".equals(AppContext.latestTweetId)) {
			AppContext.latestTweetId = getSharedPreferenceUtils().getString(
					"key_max_tweet_id", "-1");
		}
		String notifications = "";
		try {
			notifications = conversationService.flushMessageCount(
					nowContact.getId(), AppContext.latestTweetId,
					AppContext.latestChatId, getBaseContext());
		} catch (LeChatException e) {
			e.printStackTrace();
			// On a service or HTTP error, this tick sends no counts update, notification or
			// broadcast.
			return;
		} catch (HttpException e) {
			e.printStackTrace();
			return;
		}

		if (StringUtils.isEmpty(notifications)) {
			return;
		}
		MessageCount messageCount = appContext.gson().fromJson(notifications,
				MessageCount.class);
		// The views read the counts from NativeUtils on the broadcast below.
		NativeUtils.setMessageCount(messageCount);
		showNotification(messageCount);
		// 发送广播
		Intent intent = new Intent(
				"cn.teldebex.Message.MESSAGE_RECEIVED");
		sendBroadcast(intent);
	}

	private void showNotification(MessageCount messageCount) {

		if (nativeSetting == null) {
			return;
		}
		if (messageCount == null) {
			return;
		}
		// 微博更新数目
		if (nativeSetting.getIsTweet() && messageCount.getTweetCount() > 0
				&& messageCount.getFeedid() > feedId) {
			feedId = messageCount.getFeedid();
			Intent tweetIntent = new Intent(this, Main.class);
			tweetIntent.putExtra("key_view_type", ViewType.TWEET
					.toString());
			appContext.showMsgState(Constants.VALUE_NOTIFICATION_NEW_TWEET,
					getString(R.string.have_new_tweet, messageCount.getTweetCount()), tweetIntent, this);
		}
		// 作业的推送
		if (messageCount.getHasNewHomeWork()
				&& (messageCount.getHasNewHomeWork() ^ hasHomework)) {
			if (nativeSetting.getIsHomework()) {
				Intent noticeIntent = new Intent(this, Main.class);
				noticeIntent.putExtra("key_view_type", ViewType.TWEET_HOMEWORK
						.toString());
				appContext.showMsgState(Constants.VALUE_NOTIFICATION_NEW_HOMEWORK, getString(R.string.have_new_homework), noticeIntent, this);
			}
		}
		// 通知的推送
		if (messageCount.getHasNewNotice()
				&& (messageCount.getHasNewNotice() ^ hasNotification)) {
			if (nativeSetting.getIsNotification()) {
				Intent noticeIntent = new Intent(this, Main.class);
				noticeIntent.putExtra("key_view_type", ViewType.TWEET_NOTIFIFATION
						.toString());
				appContext.showMsgState(Constants.VALUE_NOTIFICATION_NEW_NOT, getString(R.string.have_new_notification), noticeIntent, this);
			}
		}

		// 消息数目
		if (messageCount.getPmid() > messageId
				&& nativeSetting.getIsChatMessage()
				&& messageCount.getPmid() > 0
				&& messageCount.getChatMessageCount() > 0) {
			messageId = messageCount.getPmid();
			Intent chatIntent = new Intent(this, Main.class);
			chatIntent.putExtra("key_view_type", ViewType.CHAT
					.toString());
			appContext
					.showMsgState(Constants.VALUE_NOTIFICATION_CHAT_MESSAGE, getString(R.string.have_new_messages, messageCount
							.getChatMessageCount()), chatIntent, this);
		}
		// The flags are stored even when a setting skipped the notification, so enabling that
		// setting later does not replay a change already seen.
		hasNewExam = messageCount.isNewExam();
		hasNewMirco = messageCount.isNewMicro();
		hasHomework = messageCount.getHasNewHomeWork();
		hasNotification = messageCount.getHasNewNotice();
	}

	/**
	 * 获取轮询的时间间隔
	 *
	 * @param timeId
	 *            时间间隔的序号
	 *
	 * @return 对应的轮询时间
	 */
	private int getWaitTime(int timeId) {
		// Index 0 gives 30000 ms, 1 gives 60000, 2 gives 120000 and 3 gives 300000. Any other
		// index keeps the 60000 default.
		int time = 60000;
		if (timeId == 0) {
			time = 30000;
		} else if (timeId == 1) {
			time = 60000;
		} else if (timeId == 2) {
			time = 120000;
		} else if (timeId == 3) {
			time = 300000;
		}
		return time;
	}

	public SharedPreferenceUtils getSharedPreferenceUtils() {
		// Created on demand, so onStartCommand and requestServletData get the account_settings
		// preferences even if the field is null.
		if (sharedPreferenceUtils == null) {
			sharedPreferenceUtils = SharedPreferenceUtils.getInstances(
					"account_settings", this);
		}
		return sharedPreferenceUtils;
	}
}
