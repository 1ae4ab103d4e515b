/*
 * Shows and edits two privacy choices, one for who sees the space and one for whose chat messages
 * are received, keeping them in sync with a server and a local cache. onCreate reads the saved
 * setting from the cache if it is present and still valid, otherwise it fetches it on the app
 * executor. Worker threads never touch views: they post codes to MyHandler, which calls the
 * matching UI method on the main thread. Each change sends both values to the server and, on
 * success, updates the fields and the cache. The isFirst flag keeps flush() from being taken for a
 * user's change when it checks buttons in code.
 */
package cn.teldebex.xiaoxin.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.tweet.entity.PrivacySetting;
import cn.teldebex.tweet.exception.SettingException;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.manager.dto.PrivacySettingDTO;
import cn.teldebex.xiaoxin.manager.tweet.SettingService;
import cn.teldebex.xiaoxin.widget.FoxToast;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.ViewType;

import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.tool.CacheUtils;
import com.tencent.stat.StatService;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class SettingsPrivacyView extends FoxIocActivity {
	/**
	 * Each value is also the position of its button in the radio groups, because flush() and the
	 * chat listener turn values into positions and back. The child order must therefore run 0, 1,
	 * 2, 3, so "myself only" is the fourth button.
	 */
	public static final int ALL_IN_SCHOOL = 0, CLASSMATES_FRIENDS = 1,
			MYSELF_ONLY = 3, FRIENDS_ONLY = 2;

	/**
	 * Values for Message.what that worker threads send to MyHandler.
	 */
	public static final int // handler 常量
	VIEW_STATE_SYN_SETTINGS_SUCCESS = 0, VIEW_STATE_SYN_SETTINGS_FAIL = 1,
			VIEW_STATE_UPDATE_SETTING_SUCCESS = 3,
			VIEW_STATE_UPDATE_SETTING_FAILED = 4;
	public static final int VIEW_STATE_ERROR = -1;

	@ViewInject(id = R.id.view_settings_privacy)
	private View vSettings;
	@ViewInject(id = R.id.loading_box)
	private View vLoadingBox;
	@ViewInject(id = R.id.loading)
	private ProgressBar ivLoading;
	@ViewInject(id = R.id.view_settings_privacy_receive_whose_chat_message_title)
	private TextView tvChatMessageTitle;
	@ViewInject(id = R.id.view_settings_privacy_zone_title)
	private TextView zoneSettingTitle;
	@ViewInject(id = R.id.view_settings_privacy_receive_whose_chat_message)
	private RadioGroup rgChatMessage;
	@ViewInject(id = R.id.view_settings_privacy_zone)
	private RadioGroup rgZone;
	/**
	 * These defaults stand only until a cached or server setting is read into them.
	 */
	private int privacyZone = ALL_IN_SCHOOL;// 隐私设置
	private int privacyChatMessage = FRIENDS_ONLY;
	@Inject
	private SettingService settingService;
	private HeaderView headerView;
	/**
	 * While true, the radio listeners ignore check changes. flush() clears it after it has checked
	 * the stored buttons.
	 */
	private boolean isFirst = true;
	private AppContext appContext;
	private PrivacySetting privacySetting;
	/**
	 * Built as a field, so it is bound to the main thread's looper that creates the activity.
	 */
	private MyHandler settingsHandler = new MyHandler(this);
	@Inject
	private CacheUtils cacheUtilsForPrivacySettings;

	// -------------------------
	// 加载状态
	// -------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_settings_privacy);
		appContext = (AppContext) getApplication();
		// The cache helper needs a context before the existence and staleness checks below use it.
		cacheUtilsForPrivacySettings.setContext(this);

		headerView = new HeaderView(this, ViewType.SETTINGS_SON);
		headerView.onCreate(savedInstanceState);
		// Parent hosts get no space setting; the form is shown straight away and their settings
		// are fetched behind it.
		if (appContext.getHost().isParent()) {
			zoneSettingTitle.setVisibility(View.GONE);
			rgZone.setVisibility(View.GONE);
			hideLoadingView();
			showSettingsView();
			loadPrivacySettingsFromServer();
		} else {
			// The cache is used only when it both exists and is not marked as failed. Otherwise
			// the server is asked.
			if (cacheUtilsForPrivacySettings
					.isExistDataCache(appContext.getPrivacySettingCacheName())
					&& !cacheUtilsForPrivacySettings
							.isCacheDataFailure(appContext
									.getPrivacySettingCacheName())) {
				loadPrivacySettingsFromCache();

			} else {
				loadPrivacySettingsFromServer();
			}

			// 监听zone
			rgZone.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {

					// Maps the checked button's id to its value. No request is sent while isFirst
					// is set, so flush() filling the form does not send the loaded value straight
					// back.
					switch (checkedId) {
					case R.id.view_settings_privacy_zone_school:
						// 不是第一次就检测
						if (!isFirst) {
							changePrivacy("spacePrivacy", ALL_IN_SCHOOL);
						}
						break;
					case R.id.view_settings_privacy_zone_classmates:
						if (!isFirst) {
							changePrivacy("spacePrivacy", CLASSMATES_FRIENDS);
						}
						break;
					case R.id.view_settings_privacy_zone_friends:
						if (!isFirst) {
							changePrivacy("spacePrivacy", FRIENDS_ONLY);
						}
						break;
					case R.id.view_settings_privacy_zone_self:
						if (!isFirst) {
							changePrivacy("spacePrivacy", MYSELF_ONLY);
						}
						break;
					}

				}
			});
		}
		// 监听聊天消息: the buttons have no ids, so a button's place is its value, as in flush().
		rgChatMessage.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (!isFirst) {
					changePrivacy("messagePrivacy", group.indexOfChild(group.findViewById(checkedId)));
				}
			}
		});
	}

	/**
	 * Reads the cached setting on the main thread but still reports through the handler.
	 * onSynSuccess, and so flush(), therefore run after onCreate returns, when both listeners are
	 * registered and isFirst is still true.
	 */
	private void loadPrivacySettingsFromCache() {
		headerView.setTitle(R.string.view_settings_syning);
		privacySetting = (PrivacySetting) cacheUtilsForPrivacySettings
				.readObject(appContext.getPrivacySettingCacheName());
		privacyZone = privacySetting.getSpacePrivacy();
		privacyChatMessage = privacySetting.getMessagePrivacy();
		settingsHandler.sendEmptyMessage(VIEW_STATE_SYN_SETTINGS_SUCCESS);
	}

	/**
	 * The task runs off the main thread. Its result comes back as a handler message.
	 */
	private void loadPrivacySettingsFromServer() {
		headerView.setTitle(R.string.view_settings_syning);
		appContext.getExecutor().execute(loadPrivacySettingsTask);
	}

	/**
	 * Called from the handler once the fields hold loaded values. flush() then checks the matching
	 * buttons.
	 */
	private void onSynSuccess() {
		headerView.setTitle(R.string.view_settings_privacy);
		hideLoadingView();
		showSettingsView();
		flush();
	}

	/**
	 * Called from worker threads. The text travels in msg.obj to showErrorMsg.
	 */
	private void sendErrorMessage(String errorMsg) {
		Message msg = new Message();
		msg.what = VIEW_STATE_ERROR;
		msg.obj = errorMsg;
		settingsHandler.sendMessage(msg);
	}

	/**
	 * A failed load still shows the form, with the default field values if nothing was loaded.
	 */
	private void showErrorMsg(String errorMsg) {
		FoxToast.showException(this,
				getString(R.string.view_settings_syn_failed, errorMsg),
				Toast.LENGTH_SHORT);
		hideLoadingView();
		showSettingsView();
	}

	private void sendUpdateFailMessage(String errorMsg) {
		Message msg = new Message();
		msg.what = VIEW_STATE_UPDATE_SETTING_FAILED;
		msg.obj = errorMsg;
		settingsHandler.sendMessage(msg);
	}

	private void onUpdateSettingSuccess() {
		hideLoadingView();
		showSettingsView();
		flush();
		FoxToast.showToast(this, R.string.view_settings_update_success,
				Toast.LENGTH_SHORT);
	}

	/**
	 * Sets isFirst again before flush(). The fields still hold the values from before the failed
	 * change, so re-checking those buttons restores the old choice without sending another
	 * request.
	 */
	private void onUpdateSettingFailed(String errorMsg) {
		FoxToast.showException(this,
				getString(R.string.view_settings_update_failed, errorMsg),
				Toast.LENGTH_LONG);
		hideLoadingView();
		showSettingsView();
		isFirst = true;
		flush();
	}

	// -------------------------
	// 界面
	// -------------------------
	private void hideLoadingView() {
		vLoadingBox.setVisibility(View.GONE);
	}

	private void showLoadingView() {
		headerView.setTitle(R.string.view_settings_syning);
		vLoadingBox.setVisibility(View.VISIBLE);
	}

	/**
	 * For parent hosts the third button of each group, the "friends only" value 2, is hidden.
	 */
	private void showSettingsView() {
		headerView.setTitle(R.string.view_settings_privacy);
		vSettings.setVisibility(View.VISIBLE);
		if (appContext.getHost().isParent()) {
			rgChatMessage.getChildAt(FRIENDS_ONLY).setVisibility(View.GONE);
			rgZone.getChildAt(FRIENDS_ONLY).setVisibility(View.GONE);
		}
	}

	private void hideSettingsView() {
		vSettings.setVisibility(View.GONE);
	}

	/**
	 * Checks the button whose position equals each stored value. For example, privacyZone 1 checks
	 * the second zone button.
	 */
	private void flush() {
		((RadioButton) rgChatMessage.getChildAt(privacyChatMessage))
				.setChecked(true);

		((RadioButton) rgZone.getChildAt(privacyZone)).setChecked(true);
		isFirst = false;
	}

	// -------------------------
	// 异步任务
	// -------------------------

	private class ChangePrivacy implements Runnable {
		String privacyModule;
		int value;

		private ChangePrivacy(String privacyModule, int value) {
			this.privacyModule = privacyModule;
			this.value = value;
		}

		/**
		 * The server always gets both fields, so the one not being changed is taken from the
		 * current field. For example, choosing zone 1 while privacyChatMessage is 2 sends
		 * spacePrivacy from 1 and messagePrivacy from 2, each converted for the host's role.
		 */
		@Override
		public void run() {
			try {

				if ("messagePrivacy".equals(privacyModule)) {
					// 更新隐私设置到服务器
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("spacePrivacy", PrivacySettingDTO
							.privacyValueNative2Server(privacyZone,
									appContext.getHostRole()));
					params.put("messagePrivacy", PrivacySettingDTO
							.privacyValueNative2Server(value,
									appContext.getHostRole()));
					settingService.changePrivacySetting(appContext.getHost()
							.getId(), appContext.getHostRole(), params,
							SettingsPrivacyView.this);
					// The field is set only after the server call returns. If it throws, the old
					// value stays, which onUpdateSettingFailed relies on.
					privacyChatMessage = value;
				} else if ("spacePrivacy".equals(privacyModule)) {
					// 更新zone到服务器
					// 更新隐私设置到服务器
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("spacePrivacy", PrivacySettingDTO
							.privacyValueNative2Server(value,
									appContext.getHostRole()));
					params.put("messagePrivacy", PrivacySettingDTO
							.privacyValueNative2Server(privacyChatMessage,
									appContext.getHostRole()));
					settingService.changePrivacySetting(appContext.getHost()
							.getId(), appContext.getHostRole(), params,
							SettingsPrivacyView.this);
					privacyZone = value;
				}
				// The cache is written only on success, so cache and server agree.
				flushCache();
				settingsHandler.sendEmptyMessage(VIEW_STATE_UPDATE_SETTING_SUCCESS);
			} catch (SettingException e) {
				e.printStackTrace();
				sendUpdateFailMessage(e.getMessage());
			} catch (HttpException e) {
				e.printStackTrace();
				sendUpdateFailMessage(e.getMessage());
			}
		}
	}

	/**
	 * Hides the form first, so no further choice can be made while this request runs.
	 */
	private void changePrivacy(String privacyModule, int value) {
		hideSettingsView();
		showLoadingView();
		appContext.getExecutor().execute(new ChangePrivacy(privacyModule, value));
	}

	/**
	 * Copies the current fields into the loaded setting object and saves it under the host's cache
	 * name.
	 */
	private void flushCache() {
		privacySetting.setMessagePrivacy(privacyChatMessage);
		privacySetting.setSpacePrivacy(privacyZone);
		cacheUtilsForPrivacySettings.saveObject(privacySetting,
				appContext.getPrivacySettingCacheName());
	}

	private Runnable loadPrivacySettingsTask = new Runnable() {

		@Override
		public void run() {
			try {
				// The fields and the cache are updated before the success message is posted, so
				// onSynSuccess sees the new values.
				privacySetting = settingService.loadPrivacySetting(appContext
						.getHost().getId(), SettingsPrivacyView.this);
				privacyZone = privacySetting.getSpacePrivacy();
				privacyChatMessage = privacySetting.getMessagePrivacy();
				cacheUtilsForPrivacySettings.saveObject(privacySetting,
						appContext.getPrivacySettingCacheName());
				settingsHandler.sendEmptyMessage(VIEW_STATE_SYN_SETTINGS_SUCCESS);
			} catch (SettingException e) {
				e.printStackTrace();
				sendErrorMessage(e.getMessage());
			} catch (HttpException e) {
				sendErrorMessage(e.getMessage());
				e.printStackTrace();
			}

		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
	};

	/*--------------
	 * 必须实现下面两个接口，分别为获取FoxIoc的bean.xml位置和获取视图类的类型
	 * --------------
	 */
	@Override
	public String getBeanLocation() {
		// Tells the injection container where its bean definitions are read from.
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		// Returns the runtime class, so the container injects into this activity's own fields.
		return this.getClass();
	}

	@Override
	protected void onResume() {
		// Starts page tracking under the same title string that onPause uses to end it.
		StatService.trackBeginPage(this,
				getString(R.string.view_settings_privacy));
		super.onResume();
	}

	@Override
	protected void onPause() {

		StatService.trackEndPage(this,
				getString(R.string.view_settings_privacy));
		super.onPause();
	}

	/**
	 * Holds the activity through a weak reference, so queued messages do not keep a destroyed
	 * activity alive. Messages that arrive after it has been collected are dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<SettingsPrivacyView> reference;

		public MyHandler(SettingsPrivacyView activity) {
			reference = new WeakReference<SettingsPrivacyView>(activity);
		}

		public void handleMessage(Message msg) {
			SettingsPrivacyView activity = reference.get();
			if (activity == null) {
				return;
			}
			String errorMsg;
			// Each code calls the UI method of the same outcome. Error codes carry their text in
			// msg.obj.
			switch (msg.what) {
			case VIEW_STATE_SYN_SETTINGS_SUCCESS:
				activity.onSynSuccess();
				break;
			case VIEW_STATE_SYN_SETTINGS_FAIL:
				break;
			case VIEW_STATE_UPDATE_SETTING_SUCCESS:
				activity.onUpdateSettingSuccess();
				break;
			case VIEW_STATE_ERROR:
				errorMsg = (String) msg.obj;
				activity.showErrorMsg(errorMsg);
				break;
			case VIEW_STATE_UPDATE_SETTING_FAILED:
				errorMsg = (String) msg.obj;
				activity.onUpdateSettingFailed(errorMsg);
				break;
			}
			super.handleMessage(msg);
		}
	};
}
