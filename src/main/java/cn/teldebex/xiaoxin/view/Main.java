package cn.teldebex.xiaoxin.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocFragmentActivity;
import cn.teldebex.chat.core.entity.MessageCount;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.AppStart;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.service.xmpp.XmppChatService;
import cn.teldebex.xiaoxin.utils.NativeUtils;
import cn.teldebex.xiaoxin.widget.ViewType;

/**
 * The main screen: four tabs (tweets, conversations, applications, me) over a footer with a
 * count on each tab. Opening it logs the chat in and starts the message poll. "key_view_type"
 * (a ViewType name, as notifications send it) picks the tab to show.
 */
public class Main extends FoxIocFragmentActivity {
	private static final int TAB_TWEET = 0;
	private static final int TAB_CONVERSATION = 1;
	private static final int TAB_APPLICATION = 2;
	private static final int TAB_ME = 3;

	/** The conversation tab's header, bound by ConversationView's HeaderView. */
	@ViewInject(id = R.id.widget_header_box)
	private View vHeader;
	@ViewInject(id = R.id.view_main_tab_tweet)
	private View vTabTweet;
	@ViewInject(id = R.id.view_main_tab_conversation)
	private View vTabConversation;
	@ViewInject(id = R.id.view_main_tab_application)
	private View vTabApplication;
	@ViewInject(id = R.id.view_main_tab_me)
	private View vTabMe;
	@ViewInject(id = R.id.view_main_tab_tweet_count)
	private TextView tvTweetCount;
	@ViewInject(id = R.id.view_main_tab_conversation_count)
	private TextView tvConversationCount;
	@ViewInject(id = R.id.view_main_tab_application_count)
	private TextView tvApplicationNew;
	@ViewInject(id = R.id.view_main_tab_me_count)
	private TextView tvMeCount;

	private AppContext appContext;
	private View[] tabs;
	private TextView[] tabCounts;
	private Fragment[] fragments;
	private int currentTab = -1;
	/** A friend request waits; ContactsView clears it when the new friends list is opened. */
	private boolean newFriendApply;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_main);
		appContext = (AppContext) getApplication();

		tabs = new View[] { vTabTweet, vTabConversation, vTabApplication, vTabMe };
		tabCounts = new TextView[] { tvTweetCount, tvConversationCount, tvApplicationNew,
				tvMeCount };
		fragments = new Fragment[] { new Home(), new ConversationView(), new ApplicationView(),
				new SettingsView() };
		for (int i = 0; i < tabs.length; i++) {
			final int tab = i;
			tabs[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onTabClick(tab);
				}
			});
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.teldebex.Message.MESSAGE_RECEIVED");
		registerReceiver(messageReceiver, filter);
		registerReceiver(reloginReceiver, new IntentFilter("cn.teldebex.Settings.ACCOUNT_RELOGIN"));
		flushMessageCount();

		selectTab(getTab(getIntent()));

		startService(new Intent(this, XmppChatService.class));
		appContext.startMessageService();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		selectTab(getTab(intent));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(messageReceiver);
		unregisterReceiver(reloginReceiver);
		super.onDestroy();
	}

	/**
	 * The tab a view type belongs to; the tweet tab when none is given.
	 */
	private int getTab(Intent intent) {
		String name = intent.getStringExtra("key_view_type");
		if (name == null) {
			return TAB_TWEET;
		}
		switch (ViewType.valueOf(name)) {
		case CHAT:
		case CONVERSATION:
		case CONTACTS:
			return TAB_CONVERSATION;
		case APP:
		case TWEET_HOMEWORK:
		case TWEET_NOTIFIFATION:
		case TWEET_WEIKE:
		case TESTING:
			return TAB_APPLICATION;
		case ME:
		case TWEET_AT_ME:
		case TWEET_COMMENT_AT_ME:
		case TWEET_PRAISE_ME:
		case TWEET_RELATE_ME:
			return TAB_ME;
		default:
			return TAB_TWEET;
		}
	}

	/**
	 * Tapping the shown tweet tab again reloads the feed.
	 */
	private void onTabClick(int tab) {
		if (tab == TAB_TWEET && currentTab == TAB_TWEET) {
			Home home = (Home) fragments[TAB_TWEET];
			if (!home.isRefreshing()) {
				home.refreshTweetItems(View.GONE);
			}
		} else {
			selectTab(tab);
		}
	}

	private void selectTab(int tab) {
		if (tab == currentTab) {
			return;
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (currentTab >= 0) {
			ft.hide(fragments[currentTab]);
			tabs[currentTab].setSelected(false);
		}
		Fragment fragment = fragments[tab];
		if (fragment.isAdded()) {
			ft.show(fragment);
		} else {
			ft.add(R.id.view_main_content, fragment);
		}
		ft.commit();
		tabs[tab].setSelected(true);
		vHeader.setVisibility(tab == TAB_CONVERSATION ? View.VISIBLE : View.GONE);
		if (tab == TAB_TWEET) {
			setTabCount(TAB_TWEET, 0);
		}
		currentTab = tab;
	}

	private void setTabCount(int tab, int count) {
		TextView tvCount = tabCounts[tab];
		if (count > 0) {
			tvCount.setText(String.valueOf(count));
			tvCount.setVisibility(View.VISIBLE);
		} else {
			tvCount.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the counts of the shared MessageCount: new tweets, unread chats until the
	 * conversation list reports its own, the related-me count and the applications' new marks.
	 */
	private void flushMessageCount() {
		MessageCount messageCount = NativeUtils.getInstance(appContext).getMessageCount();
		if (currentTab != TAB_TWEET) {
			setTabCount(TAB_TWEET, messageCount.getTweetCount());
		}
		if (!fragments[TAB_CONVERSATION].isAdded()) {
			setTabCount(TAB_CONVERSATION, messageCount.getChatMessageCount());
		}
		setTabCount(TAB_ME, messageCount.getCount());
		if (messageCount.isNewApply()) {
			newFriendApply = true;
		}
		flushAppNewMessage(null);
	}

	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			flushMessageCount();
		}
	};

	/**
	 * Another account became the default one (an account switch, a language change): the app
	 * starts again from the splash screen, which logs that account in.
	 */
	private BroadcastReceiver reloginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			startActivity(new Intent(Main.this, AppStart.class));
			onFinish();
		}
	};

	/**
	 * Clears the new mark of an application once its news were seen ("1000" homework, "1001"
	 * notices; null clears none) and shows the tab's mark while any application has news.
	 */
	public void flushAppNewMessage(String id) {
		MessageCount messageCount = NativeUtils.getInstance(appContext).getMessageCount();
		if (Constants.APP_ID_HOMEWORK.equals(id)) {
			messageCount.setHasNewHomeWork(false);
		} else if (Constants.APP_ID_NOTIFICATION.equals(id)) {
			messageCount.setHasNewNotice(false);
		}
		boolean hasNew = messageCount.getHasNewHomeWork() || messageCount.getHasNewNotice()
				|| messageCount.isNewExam() || messageCount.isNewMicro();
		tvApplicationNew.setVisibility(hasNew ? View.VISIBLE : View.GONE);
	}

	public boolean isNewFriendApply() {
		return newFriendApply;
	}

	public void setNewFriendApply(boolean newFriendApply) {
		this.newFriendApply = newFriendApply;
	}

	/**
	 * The unread chat count the conversation list counted.
	 */
	public void setConversationNewCount(int count) {
		setTabCount(TAB_CONVERSATION, count);
	}

	/**
	 * Sets the count on the tab that shows fragment.
	 */
	public void flushFragmentViewTabCount(Fragment fragment, int count) {
		for (int i = 0; i < fragments.length; i++) {
			if (fragments[i] == fragment) {
				setTabCount(i, count);
			}
		}
	}

	/**
	 * Closes the main screen on logout; the message poll stops with it.
	 */
	public void onFinish() {
		appContext.stopMessageService();
		finish();
	}

	/**
	 * Keys go to the tweet tab first while it is shown.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (currentTab == TAB_TWEET && ((Home) fragments[TAB_TWEET]).onKeyDown(keyCode, event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return getClass();
	}
}
