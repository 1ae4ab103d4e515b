/*
 * An Android settings screen where the user picks the app language and switches five notification
 * options on or off. onCreate loads the layout and checks the radio button that matches the
 * current language. It gives the four language buttons one shared click listener; choosing a
 * different language changes the app locale, clears cached context data and the app list, and
 * broadcasts a relogin action. The check boxes start from the stored NativeSetting, and each
 * toggle updates that object and calls saveSettings. saveSettings writes the object to the
 * database and copies a combined remind flag into shared preferences.
 */
package cn.teldebex.xiaoxin.view;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.AppStart;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.manager.app.AppServiceImpl;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.model.NativeSetting;
import cn.teldebex.xiaoxin.utils.NativeUtils;
import cn.teldebex.xiaoxin.widget.HeaderView;
import cn.teldebex.xiaoxin.widget.ViewType;

import com.cysano.foxdb.core.FoxDB;
import com.cysano.foxutils.tool.SharedPreferenceUtils;
import com.cysano.foxutils.tool.ShortcutUtils;
import com.lidroid.xutils.db.DbException;
import com.lidroid.xutils.db.DbUtils;

import java.util.Locale;

public class GeneralSettingsView extends FoxIocActivity {
	private AppContext appContext;
	private HeaderView headerView;
	/**
	 * Radio button that is currently checked. Only updateLangButtons sets it, and it stays null
	 * until that method first finds a match.
	 */
	RadioButton curLangRb;
	@ViewInject(id = R.id.general_settings_lang_default)
	RadioButton rbLangDefault;
	@ViewInject(id = R.id.general_settings_lang_zh)
	RadioButton rbLangZh;
	@ViewInject(id = R.id.general_settings_lang_tw)
	RadioButton rbLangTw;
	@ViewInject(id = R.id.general_settings_lang_en)
	RadioButton rbLangEn;
	@ViewInject(id = R.id.general_settings_tweet)
	CheckBox chkTweet;
	@ViewInject(id = R.id.general_settings_msg_chat_message)
	CheckBox chkChatMsg;
	@ViewInject(id = R.id.general_settings_msg_notification_message)
	CheckBox chkNotification;
	@ViewInject(id = R.id.general_settings_sound)
	CheckBox chkSound;
	@ViewInject(id = R.id.general_settings_vibration)
	CheckBox chkViberal;
	private NativeSetting nativeSetting;
	private SharedPreferenceUtils sharedPreferenceUtils;

	private DbUtils db;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_settings_general);
		appContext = (AppContext) getApplication();
		headerView = new HeaderView(this, ViewType.MAIN);
		headerView.onCreate(savedInstanceState);
		headerView.getRivBack().setVisibility(View.VISIBLE);
		headerView.setTitle(R.string.view_settings_system_settings);
		initSettingItems();
		// This sets curLangRb before the listener is attached, so tapping the button that is
		// already active does nothing.
		checkCurrentLanguageButton();
		View.OnClickListener lRbLang = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only a tap on a button other than the active one changes the locale.
				if (curLangRb == null || curLangRb != v) {
					updateLangButtons(v.getId());
					switch (v.getId()) {
					case R.id.general_settings_lang_zh:
						appContext.UpdateResConfiguration(Locale.CHINESE, false);
						break;
					case R.id.general_settings_lang_tw:
						appContext
								.UpdateResConfiguration(
										Locale.TRADITIONAL_CHINESE, false);
						break;
					case R.id.general_settings_lang_en:
						appContext
								.UpdateResConfiguration(Locale.ENGLISH, false);
						break;
					// This case covers rbLangDefault. It passes the system locale together with
					// the true flag, unlike the fixed-language cases.
					default:
						appContext.UpdateResConfiguration(Locale.getDefault(),
								true);
						break;
					}
					// After the locale changes, cached data is cleared except the user id, the
					// shared app list is emptied, and the relogin action is broadcast.
					appContext.clearAllContextDataWithoutUserID();
					AppServiceImpl.apps.clear();
					GeneralSettingsView.this.sendBroadcast(new Intent(
							"cn.teldebex.Settings.ACCOUNT_RELOGIN"));
				}
			}
		};
		rbLangDefault.setOnClickListener(lRbLang);
		rbLangZh.setOnClickListener(lRbLang);
		rbLangTw.setOnClickListener(lRbLang);
		rbLangEn.setOnClickListener(lRbLang);

		nativeSetting = appContext.getNativeSetting();
		// When no setting is stored, the check boxes keep the states the layout gives them.
		if (nativeSetting != null) {
			chkTweet.setChecked(nativeSetting.getIsTweet());
			chkChatMsg.setChecked(nativeSetting.getIsChatMessage());
			chkNotification.setChecked(nativeSetting.getIsNotification());
			chkSound.setChecked(nativeSetting.getIsSoundRemind());
			chkViberal.setChecked(nativeSetting.getIsVibrateRemind());
		}

		db = FoxDB.create(this, Constants.DB_NAME, Constants.DB_VERSION);

		sharedPreferenceUtils = SharedPreferenceUtils.getInstances(
				"account_settings", this);

		// Listeners are attached only after the boxes are seeded, so the setChecked calls above
		// never reach saveSettings. db and sharedPreferenceUtils are also ready before any
		// listener can fire.
		chkNotification
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// If nothing was stored, a new NativeSetting is created, and its other
						// flags keep whatever defaults NativeSetting gives them.
						if (nativeSetting == null) {
							nativeSetting = new NativeSetting();
						}
						nativeSetting.setIsNotification(isChecked);
						saveSettings();
					}
				});
		chkTweet.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (nativeSetting == null) {
					nativeSetting = new NativeSetting();
				}
				nativeSetting.setIsTweet(isChecked);
				saveSettings();
			}
		});
		chkChatMsg
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (nativeSetting == null) {
							nativeSetting = new NativeSetting();
						}
						nativeSetting.setIsChatMessage(isChecked);
						saveSettings();
					}
				});
		chkSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (nativeSetting == null) {
					nativeSetting = new NativeSetting();
				}
				nativeSetting.setIsSoundRemind(isChecked);
				saveSettings();
			}
		});
		chkViberal
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (nativeSetting == null) {
							nativeSetting = new NativeSetting();
						}
						nativeSetting.setIsVibrateRemind(isChecked);
						saveSettings();
					}
				});

	}

	private void saveSettings() {
		if (nativeSetting != null) {
			nativeSetting.setUserId(appContext.getHost().getId());
			// remind is true if chat, tweet or notification is on; sound and vibration do not
			// count. For example, chat false, tweet false and notification true give remind true.
			boolean remind = nativeSetting.getIsChatMessage()
					|| nativeSetting.getIsTweet()
					|| nativeSetting.getIsNotification();
			nativeSetting.setIsReceiveNotification(remind);
			try {
				// A database failure is only logged, and the preference below is still written
				// with the same remind value.
				db.saveOrUpdate(nativeSetting);
			} catch (DbException e) {
				Log.e("FoxIoC-FoxIocActivity", e.getMessage());
			}
			sharedPreferenceUtils.put("key_settings_notification_remind",
					Boolean.valueOf(remind));
			// After each save, the setting held by NativeUtils is reset to null.
			NativeUtils.getInstance(appContext).setNativeSetting(null);
		}
	}

	private void initSettingItems() {

	}

	private void CreateShotDialog() {

	}

	/**
	 * Adds a launcher shortcut that opens AppStart, but only when hasShortcut reports that none
	 * exists.
	 */
	private void CreateShot() {
		ShortcutUtils sc = new ShortcutUtils();
		if (!sc.hasShortcut(this)) {
			sc.CreateShot(this, R.drawable.ic_launcher, AppStart.class);
		}
	}

	private void checkCurrentLanguageButton() {
		// English and Chinese are compared with their language codes "en" and "zh". Traditional
		// Chinese uses toString(), "zh_TW", so it never matches the plain "zh" test. Any other
		// value, null included, selects the default button.
		if (Locale.ENGLISH.getLanguage().equals(appContext.language)) {
			updateLangButtons(rbLangEn.getId());
		} else if (Locale.CHINESE.getLanguage().equals(appContext.language)) {
			updateLangButtons(rbLangZh.getId());
		} else if (Locale.TRADITIONAL_CHINESE.toString().equals(
				appContext.language)) {
			updateLangButtons(rbLangTw.getId());
		} else {
			updateLangButtons(rbLangDefault.getId());
		}
	}

	private void updateLangButtons(int activeBtn) {
		// Exactly one button whose id equals activeBtn ends up checked. If no id matches, all four
		// are unchecked and curLangRb keeps its previous value.
		RadioButton[] buttons = { rbLangDefault, rbLangZh, rbLangEn, rbLangTw };
		for (RadioButton btn : buttons) {
			btn.setChecked(btn.getId() == activeBtn);
			if (btn.getId() == activeBtn) {
				curLangRb = btn;
			}
		}
	}

	@Override
	public String getBeanLocation() {
		// Name of the bean configuration file that the FoxIocActivity base class asks for.
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		// Returns the runtime class, so a subclass reports its own type.
		return this.getClass();
	}
}
