package cn.teldebex.xiaoxin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cysano.foxdb.core.FoxDB;
import com.google.gson.JsonObject;

import cn.teldebex.xiaoxin.entity.Account;
import cn.teldebex.xiaoxin.view.AddAccountView;
import cn.teldebex.xiaoxin.view.JoinClassByCodeActivity;
import cn.teldebex.xiaoxin.view.LoginView;
import cn.teldebex.xiaoxin.view.Main;
import cn.teldebex.xiaoxin.view.PerfectNewsView;
import cn.teldebex.xiaoxin.view.PublishSignActivity;
import cn.teldebex.xiaoxin.view.RegistView;
import cn.teldebex.xiaoxin.view.SettingsAccountsView;
import cn.teldebex.xiaoxin.view.SettingsPrivacyView;
import cn.teldebex.xiaoxin.view.UserCenterRoom;

/**
 * The jobs of the "me" tab, the accounts and the sign-up, from the app's start against the
 * backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	@Rule
	public StubServerRule stub = new StubServerRule();

	private static Main meTab(String username, String password) {
		Main main = AppDriver.main(username, password);
		main.findViewById(R.id.view_main_tab_me).performClick();
		ShadowLooper.idleMainLooper();
		return main;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static void tapRow(AdapterView<?> list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void theMeTabShowsTheProfileFromTheServer() {
		Main main = meTab("lixiaoming", "secret2");
		assertEquals("李小明", text(main, R.id.view_settings_username));
		StubServerRule.waitUntil("the profile", () -> !text(main, R.id.view_settings_class)
				.equals(main.getString(R.string.settings_profiles_class) + main.getString(R.string.default_class_name_text)));
		// The profile says the user is a student, so the line shows the college (the profile's
		// deptNames) in place of the class.
		assertTrue(text(main, R.id.view_settings_class).startsWith(main.getString(R.string.settings_profiles_xy)));
	}

	@Test
	public void aNewSignatureIsStoredAndShown() {
		ActivityController<Main> screen = Robolectric.buildActivity(Main.class,
				AppDriver.waitForNext(AppDriver.logIn("lixiaoming", "secret2"))).setup();
		Main main = screen.get();
		main.findViewById(R.id.view_main_tab_me).performClick();
		ShadowLooper.idleMainLooper();
		main.findViewById(R.id.view_settings_signature_ll).performClick();
		PublishSignActivity sign = AppDriver.open(PublishSignActivity.class, AppDriver.waitForNext(main));
		type(sign, R.id.view_note_publish_words, "每天进步一点点");
		sign.findViewById(R.id.widget_header_tweet_text_operate).performClick();
		StubServerRule.waitUntil("the signature", () -> sign.isFinishing());
		assertEquals("每天进步一点点", stub.server.store.user("102").get("status").getAsString());
		// Back on the main screen.
		screen.pause().resume();
		assertEquals("每天进步一点点", text(main, R.id.view_settings_signature_tv));
	}

	@Test
	public void aChangedPrivacySettingIsStoredOnTheServer() {
		Main main = meTab("lixiaoming", "secret2");
		main.findViewById(R.id.view_settings_feeds).performClick();
		UserCenterRoom space = AppDriver.open(UserCenterRoom.class, AppDriver.waitForNext(main));
		space.findViewById(R.id.widget_header_setting).performClick();
		SettingsPrivacyView privacy = AppDriver.open(SettingsPrivacyView.class, AppDriver.waitForNext(space));
		RadioGroup zone = (RadioGroup) privacy.findViewById(R.id.view_settings_privacy_zone);
		StubServerRule.waitUntil("the settings", () -> zone.getCheckedRadioButtonId() == R.id.view_settings_privacy_zone_school);
		privacy.findViewById(R.id.view_settings_privacy_zone_self).performClick();
		StubServerRule.waitUntil("the stored setting", () -> stub.server.store.find("settings.privacy", "uid", "102") != null);
		JsonObject stored = stub.server.store.find("settings.privacy", "uid", "102");
		// The server's values are 3 minus the app's: only me (3) is 0, friends only (2) is 1.
		assertEquals(0, stored.get("spacePrivacy").getAsInt());
		assertEquals(1, stored.get("messagePrivacy").getAsInt());
		StubServerRule.waitUntil("the form", () -> privacy.findViewById(R.id.view_settings_privacy).isShown());
		assertEquals(R.id.view_settings_privacy_zone_self, zone.getCheckedRadioButtonId());
	}

	@Test
	public void loggingOutOpensLoginAndForgetsTheAccount() {
		Main main = meTab("wanglaoshi", "secret1");
		main.findViewById(R.id.view_settings_account_manager_ll).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.dialog_button_positive).performClick();
		Intent next = AppDriver.waitForNext(main);
		assertEquals(LoginView.class.getName(), next.getComponent().getClassName());
		assertTrue(main.isFinishing());
		assertEquals(LoginView.class.getName(), AppDriver.splash().getComponent().getClassName());
		assertNull(AppContext.getSharedPreferenceUtils().getString("key_user_id"));
	}

	@Test
	public void aSecondAccountIsAddedAndBecomesTheOneInUse() throws Exception {
		Main main = AppDriver.main("wanglaoshi", "secret1");
		// Nothing in the app opens the account manager (the "me" tab's account row logs out), so it
		// is opened as the system would open it.
		SettingsAccountsView accounts = AppDriver.open(SettingsAccountsView.class,
				new Intent(main, SettingsAccountsView.class));
		AdapterView<?> list = (AdapterView<?>) accounts.findViewById(R.id.view_settings_account_listview);
		StubServerRule.waitUntil("the accounts", () -> AppDriver.rows(list).startsWith("王老师|wanglaoshi|"));
		tapRow(list, 1);
		AddAccountView add = AppDriver.open(AddAccountView.class, AppDriver.waitForNext(accounts));
		type(add, R.id.view_add_account_username, "lixiaoming");
		type(add, R.id.view_add_account_password, "secret2");
		add.findViewById(R.id.view_add_account_positive).performClick();
		StubServerRule.waitUntil("the switch", () -> accounts.isFinishing());
		assertTrue(add.isFinishing());
		assertEquals(2, FoxDB.create(main, "db_xiaoxin.db", 13).findAll(Account.class).size());
		assertEquals("102", AppContext.getSharedPreferenceUtils().getString("key_user_id"));
		// The main screen starts the app again, which logs the new account in.
		Intent restart = AppDriver.waitForNext(main);
		assertEquals(AppStart.class.getName(), restart.getComponent().getClassName());
		assertTrue(main.isFinishing());
		Main again = AppDriver.open(Main.class, AppDriver.splash());
		again.findViewById(R.id.view_main_tab_me).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("李小明", text(again, R.id.view_settings_username));
	}

	@Test
	public void aNewAccountIsRegisteredAndCanLogIn() throws Exception {
		LoginView login = AppDriver.open(LoginView.class, AppDriver.splash());
		// The log-in screen hides its register button; the tap reaches it all the same.
		login.findViewById(R.id.view_regeist_positive).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_regist_selector_student).performClick();
		RegistView regist = AppDriver.open(RegistView.class, AppDriver.waitForNext(login));
		type(regist, R.id.account_input, "zhangxiaohua");
		type(regist, R.id.login_input, "secret4");
		regist.findViewById(R.id.view_regist_next).performClick();
		PerfectNewsView perfect = AppDriver.open(PerfectNewsView.class, AppDriver.waitForNext(regist));
		type(perfect, R.id.person_name_input, "张小花");
		perfect.findViewById(R.id.view_perfect_next).performClick();
		// The new account belongs to no class yet, so the app asks to join one.
		JoinClassByCodeActivity join = AppDriver.open(JoinClassByCodeActivity.class, AppDriver.waitForNext(perfect));
		JsonObject user = stub.server.store.find("users", "username", "zhangxiaohua");
		assertEquals("张小花", user.get("name").getAsString());
		assertEquals("student", user.get("role").getAsString());
		Account stored = FoxDB.create(login, "db_xiaoxin.db", 13).findAll(Account.class).get(0);
		assertEquals(user.get("userId").getAsString(), stored.getUserId());

		join.findViewById(R.id.widget_header_back).performClick();
		LoginView again = AppDriver.open(LoginView.class, AppDriver.waitForNext(join));
		type(again, R.id.view_login_username, "zhangxiaohua");
		type(again, R.id.view_login_password, "secret4");
		again.findViewById(R.id.view_login_positive).performClick();
		assertEquals(JoinClassByCodeActivity.class.getName(), AppDriver.waitForNext(again).getComponent().getClassName());
	}

	@Test
	public void joiningAClassByItsCodePutsTheUserInTheClass() {
		JsonObject user = new JsonObject();
		user.addProperty("userId", "104");
		user.addProperty("username", "zhangxiaohua");
		user.addProperty("password", "secret4");
		user.addProperty("name", "张小花");
		user.addProperty("role", "student");
		user.addProperty("schoolId", "");
		user.addProperty("classIds", "");
		stub.server.store.list("users").add(user);
		LoginView login = AppDriver.logIn("zhangxiaohua", "secret4");
		JoinClassByCodeActivity join = AppDriver.open(JoinClassByCodeActivity.class, AppDriver.waitForNext(login));
		type(join, R.id.join_code_edt, "SY3A12");
		join.findViewById(R.id.widget_header_tweet_text_operate).performClick();
		StubServerRule.waitUntil("the class name", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing());
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals(join.getString(R.string.select_join_school_dialog_title, "三年级二班"),
				((TextView) confirm.findViewById(R.id.dialog_content)).getText().toString());
		confirm.findViewById(R.id.dialog_button_positive).performClick();
		assertEquals(Main.class.getName(), AppDriver.waitForNext(join).getComponent().getClassName());
		assertEquals("12", user.get("classIds").getAsString());
		assertEquals("1", user.get("schoolId").getAsString());
		// Now in a school, the account's log-in opens the main screen.
		AppDriver.main("zhangxiaohua", "secret4");
	}
}
