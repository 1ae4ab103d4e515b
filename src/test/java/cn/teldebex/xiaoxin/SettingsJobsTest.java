/*
 * Tests run the app's settings, account, sign-up, join-school or join-class and app-settings flows
 * under Robolectric, against a local server that the StubServerRule provides. Each test moves from
 * screen to screen the same way: it clicks a view, takes the intent that screen started from
 * AppDriver.waitForNext, and opens it with AppDriver.open. Background work is awaited by polling
 * with StubServerRule.waitUntil or by idling the main looper. Results are checked on screen, in
 * stub.server.store, and in the app's local database opened through FoxDB with Constants.DB_NAME.
 * The static helpers below type text, tap list and dialog rows, feed back results, and restart the
 * app so that tests can check what survives a new start.
 */
package cn.teldebex.xiaoxin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.cysano.foxdb.core.FoxDB;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.CaptureActivity;

import cn.dorrolor.foxioc.crop.CropperActivity;
import cn.teldebex.xiaoxin.entity.Account;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.model.Appx;
import cn.teldebex.xiaoxin.model.NativeSetting;
import cn.teldebex.xiaoxin.service.MessageService;
import cn.teldebex.xiaoxin.service.xmpp.XmppChatService;
import cn.teldebex.xiaoxin.service.xmpp.XmppConnectTool;
import cn.teldebex.xiaoxin.view.AboutxxinView;
import cn.teldebex.xiaoxin.view.AddAccountView;
import cn.teldebex.xiaoxin.view.AppSettingView;
import cn.teldebex.xiaoxin.view.ChangeBackgroudActivity;
import cn.teldebex.xiaoxin.view.CropViewActivity;
import cn.teldebex.xiaoxin.view.FleafChatView;
import cn.teldebex.xiaoxin.view.GeneralSettingsView;
import cn.teldebex.xiaoxin.view.IntroduceView;
import cn.teldebex.xiaoxin.view.JoinClassByCodeActivity;
import cn.teldebex.xiaoxin.view.JoinClassBySearchActivity;
import cn.teldebex.xiaoxin.view.JoinSchoolView;
import cn.teldebex.xiaoxin.view.LoginView;
import cn.teldebex.xiaoxin.view.Main;
import cn.teldebex.xiaoxin.view.PerfectNewsView;
import cn.teldebex.xiaoxin.view.PublishSignActivity;
import cn.teldebex.xiaoxin.view.RegistView;
import cn.teldebex.xiaoxin.view.SettingsAccountsView;
import cn.teldebex.xiaoxin.view.SettingsPrivacyView;
import cn.teldebex.xiaoxin.view.UserCenterRoom;
import cn.teldebex.xiaoxin.view.WebViewActivity;
import cn.teldebex.xiaoxin.view.fragment.AppSettingFragment;
import cn.teldebex.xiaoxin.widget.XxinUserList;

/**
 * The jobs of the "me" tab and its settings, the accounts, the sign-up and joining a school or
 * class, and the applications tab's app settings, from the app's start against the
 * backend stand-in. A system picker or the camera scan cannot run here: the test hands back what
 * it would, through the screen's result.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	/**
	 * JUnit needs a rule field to be public. Its server field holds the store that the tests seed
	 * before the app starts and read afterwards.
	 */
	@Rule
	public StubServerRule stub = new StubServerRule();

	/**
	 * Logs in through AppDriver.main and switches to the "me" tab. Idling the main looper runs the
	 * work that the tab's click posted, so callers can read its views as soon as this returns.
	 */
	private static Main meTab(String username, String password) {
		Main main = AppDriver.main(username, password);
		main.findViewById(R.id.view_main_tab_me).performClick();
		ShadowLooper.idleMainLooper();
		return main;
	}

	/**
	 * Casts without a check, so the id must belong to a TextView or a subclass of it. EditText is
	 * one, which is why this also reads input fields such as the class code and the school field.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Sets the text directly instead of through a keyboard, so no editor action is sent. Any text
	 * watchers the screen has still see the change.
	 */
	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Builds the row's view from the adapter with no view to reuse and passes it to
	 * performItemClick. The listener therefore gets a view even when the list was never laid out.
	 * The position is passed as both the position and the id, so a listener that reads the id gets
	 * the position, not the adapter's getItemId.
	 */
	private static void tapRow(AdapterView<?> list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Taps the row of the list dialog shown last. */
	private static void tapDialogRow(int position) {
		// This assumes the latest dialog is a list dialog. If it has no dialog_listview, the cast
		// is given null and tapRow throws.
		tapRow((AdapterView<?>) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_listview), position);
	}

	/** Taps the positive button of the dialog shown last, once it shows. */
	private static Dialog confirm() {
		// The dialog may appear only after a server call, so this polls. The isShowing check keeps
		// an earlier dialog that was already dismissed from passing as the new one.
		StubServerRule.waitUntil("the dialog", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing());
		// The dialog is returned after the click so that the caller can still read its content, as
		// the about-screen test does with the version offer.
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.dialog_button_positive).performClick();
		return dialog;
	}

	/** A user the school's web side made, in no school and no class yet. */
	private JsonObject newUser(String id, String username, String password, String name, String role) {
		// The empty schoolId and classIds put the user in no school and no class, which makes the
		// log-in open the join-class screen. The object is added to the store's users list and
		// returned as is. The join test then reads classIds and schoolId from this same object, so
		// its assertions hold only if the server updates this entry in place.
		JsonObject user = new JsonObject();
		user.addProperty("userId", id);
		user.addProperty("username", username);
		user.addProperty("password", password);
		user.addProperty("name", name);
		user.addProperty("role", role);
		user.addProperty("schoolId", "");
		user.addProperty("classIds", "");
		stub.server.store.list("users").add(user);
		return user;
	}

	/** A picture in the phone's gallery, as a picker hands it on. */
	private static Intent galleryPicture() throws IOException {
		// The file goes in the app's own cache directory, so the file Uri handed on below can be
		// read by the app in this process.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.png");
		// A 400 by 300 bitmap filled with one colour. Its width is what later checks compare
		// against, after cropping and uploading.
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3366cc);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Only the data Uri is set, with no type or extras, the way a picker result arrives at
		// onActivityResult.
		return new Intent().setData(Uri.fromFile(file));
	}

	/** The width of the picture the server keeps in the list for the user. */
	private int keptWidth(String list, String uid) {
		// The store keeps each picture as Base64 in the "data" field of the entry whose uid
		// matches. The result is decoded to bytes and then to a bitmap. If there is no entry yet,
		// find returns nothing to read and this throws, so callers wait for the upload first.
		byte[] data = Base64.getDecoder().decode(stub.server.store.find(list, "uid", uid).get("data").getAsString());
		return BitmapFactory.decodeByteArray(data, 0, data.length).getWidth();
	}

	/** Whether the view shows a bitmap of that width. */
	private static boolean shows(ImageView view, int width) {
		// The instanceof check handles placeholders or other drawables shown before the picture
		// arrives. Widths are compared because the server's bitmap and the view's bitmap are never
		// the same object.
		return view.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == width;
	}

	/** The intent with which the main screen started the service of that class. */
	private static Intent started(Main main, Class<?> service) {
		// Each getNextStartedService call removes one recorded start. The loop therefore discards
		// the services started before the wanted one. If there is no match, the call returns null
		// and getComponent throws, so a missing service fails the test instead of looping forever.
		Intent started;
		while (!service.getName().equals((started = Shadows.shadowOf(main).getNextStartedService()).getComponent().getClassName())) {
		}
		return started;
	}

	/** Runs the message service that the main screen started: it loads the user's notification settings. */
	private static void runMessageService(Main main) {
		// Runs the service's lifecycle on the test thread with the intent that Main used:
		// onCreate, then onStartCommand with flags 0 and start id 1, then onDestroy.
		Robolectric.buildService(MessageService.class, started(main, MessageService.class)).create().startCommand(0, 1).destroy();
	}

	/** The page that the web view of the screen loads, read from its address as the web view would. */
	private static String page(Activity screen) throws IOException {
		// The shadow records the last URL the web view was asked to load. Nothing is rendered, so
		// the page is fetched again here with java.net.URL and decoded as UTF-8.
		String url = Shadows.shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl();
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/** The search screen of schools, searched for the query. */
	private static AdapterView<?> searchSchools(JoinSchoolView schools, String query) {
		// IME_ACTION_SEARCH sends the same editor action as the keyboard's search key, which
		// starts the query. The list becomes visible only when the results have arrived, so the
		// method waits for that.
		EditText text = (EditText) schools.findViewById(R.id.search_src_text);
		text.setText(query);
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		AdapterView<?> list = (AdapterView<?>) schools.findViewById(R.id.list_view);
		StubServerRule.waitUntil("the schools", () -> list.getVisibility() == View.VISIBLE);
		return list;
	}

	/**
	 * Needs the seeded user lixiaoming, whose profile marks him as a student.
	 */
	@Test
	public void theMeTabShowsTheProfileFromTheServer() {
		Main main = meTab("lixiaoming", "secret2");
		assertEquals("李小明", text(main, R.id.view_settings_username));
		// Until the profile arrives, the class line shows its label followed by the default class
		// name. Waiting for any other text means the server's answer has been applied.
		StubServerRule.waitUntil("the profile", () -> !text(main, R.id.view_settings_class)
				.equals(main.getString(R.string.settings_profiles_class) + main.getString(R.string.default_class_name_text)));
		// The profile says the user is a student, so the line shows the college (the profile's
		// deptNames) in place of the class.
		assertTrue(text(main, R.id.view_settings_class).startsWith(main.getString(R.string.settings_profiles_xy)));
		// Each row names what it opens.
		assertEquals("我的动态|校信赞|意见反馈|", AppDriver.texts(main.findViewById(R.id.view_settings_feeds))
				+ AppDriver.texts(main.findViewById(R.id.view_settings_praise_ll))
				+ AppDriver.texts(main.findViewById(R.id.view_settings_feedback_ll)));
	}

	/**
	 * Built with an ActivityController instead of meTab so that the test can pause and resume this
	 * Main later, which makes it read the signature again.
	 */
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
		// User 102 is lixiaoming, the account logged in above. The signature is kept in his
		// "status" field.
		assertEquals("每天进步一点点", stub.server.store.user("102").get("status").getAsString());
		// Back on the main screen.
		screen.pause().resume();
		// The resume is what brings in the new signature; the tab's text was set before the
		// signature screen opened.
		assertEquals("每天进步一点点", text(main, R.id.view_settings_signature_tv));
	}

	/** The privacy screen, opened from the settings of the user's own space on the "me" tab. */
	private static SettingsPrivacyView privacy(Main main) {
		// The privacy screen is two screens deep: the feeds row opens the user's own space, and
		// that screen's header settings button opens the privacy settings.
		main.findViewById(R.id.view_main_tab_me).performClick();
		ShadowLooper.idleMainLooper();
		main.findViewById(R.id.view_settings_feeds).performClick();
		UserCenterRoom space = AppDriver.open(UserCenterRoom.class, AppDriver.waitForNext(main));
		space.findViewById(R.id.widget_header_setting).performClick();
		return AppDriver.open(SettingsPrivacyView.class, AppDriver.waitForNext(space));
	}

	@Test
	public void aChangedPrivacySettingIsStoredOnTheServer() {
		SettingsPrivacyView privacy = privacy(AppDriver.main("lixiaoming", "secret2"));
		RadioGroup zone = (RadioGroup) privacy.findViewById(R.id.view_settings_privacy_zone);
		// Waits for the settings loaded from the server to check the school option. Clicking
		// before that could be overwritten when the loaded values arrive.
		StubServerRule.waitUntil("the settings", () -> zone.getCheckedRadioButtonId() == R.id.view_settings_privacy_zone_school);
		// Clicking a radio button checks it and fires the group's change listener, which sends the
		// change.
		privacy.findViewById(R.id.view_settings_privacy_zone_self).performClick();
		StubServerRule.waitUntil("the form", () -> privacy.findViewById(R.id.view_settings_privacy).isShown());
		// Chat messages from classmates and friends: the second choice.
		((RadioGroup) privacy.findViewById(R.id.view_settings_privacy_receive_whose_chat_message)).getChildAt(1).performClick();
		StubServerRule.waitUntil("the form", () -> privacy.findViewById(R.id.view_settings_privacy).isShown());
		// The store is read only after the form shows again, so both changes have been sent by
		// then.
		JsonObject stored = stub.server.store.find("settings.privacy", "uid", "102");
		// The server's values are 3 minus the app's: only me (3) is 0, classmates and friends (1) is 2.
		assertEquals(0, stored.get("spacePrivacy").getAsInt());
		assertEquals(2, stored.get("messagePrivacy").getAsInt());
		// Both are still set when the app starts again (the splash screen opens the main screen).
		SettingsPrivacyView again = privacy(AppDriver.open(Main.class, AppDriver.splash()));
		StubServerRule.waitUntil("the form", () -> again.findViewById(R.id.view_settings_privacy).isShown());
		assertEquals(R.id.view_settings_privacy_zone_self,
				((RadioGroup) again.findViewById(R.id.view_settings_privacy_zone)).getCheckedRadioButtonId());
		RadioGroup chat = (RadioGroup) again.findViewById(R.id.view_settings_privacy_receive_whose_chat_message);
		// The checked button's index in its group must be 1, the same child that was clicked at
		// the start.
		assertEquals(1, chat.indexOfChild(chat.findViewById(chat.getCheckedRadioButtonId())));
	}

	/**
	 * Uses the teacher account wanglaoshi.
	 */
	@Test
	public void loggingOutOpensLoginAndForgetsTheAccount() {
		Main main = meTab("wanglaoshi", "secret1");
		main.findViewById(R.id.view_settings_account_manager_ll).performClick();
		// The account row shows its confirmation dialog at once, with no server call, so it is
		// read without waiting, unlike in confirm.
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.dialog_button_positive).performClick();
		Intent next = AppDriver.waitForNext(main);
		assertEquals(LoginView.class.getName(), next.getComponent().getClassName());
		assertTrue(main.isFinishing());
		// A splash started now leads to log-in, because the stored user id that it would use has
		// been removed, as the next line checks.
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
		// Each row reads name, then username, separated by "|". The first row is the account in
		// use.
		StubServerRule.waitUntil("the accounts", () -> AppDriver.rows(list).startsWith("王老师|wanglaoshi|"));
		// Row 1 comes after the single existing account; tapping it opens AddAccountView.
		tapRow(list, 1);
		AddAccountView add = AppDriver.open(AddAccountView.class, AppDriver.waitForNext(accounts));
		type(add, R.id.view_add_account_username, "lixiaoming");
		type(add, R.id.view_add_account_password, "secret2");
		add.findViewById(R.id.view_add_account_positive).performClick();
		// The account screen finishes once the new account has logged in and been switched to, so
		// this wait covers the server log-in.
		StubServerRule.waitUntil("the switch", () -> accounts.isFinishing());
		assertTrue(add.isFinishing());
		// Both accounts are now in the local Account table: the one logged in first and the one
		// just added.
		assertEquals(2, FoxDB.create(main, Constants.DB_NAME, Constants.DB_VERSION).findAll(Account.class).size());
		assertEquals("102", AppContext.getSharedPreferenceUtils().getString("key_user_id"));
		// The main screen starts the app again, which logs the new account in.
		Main again = startedAgain(main);
		assertEquals("李小明", text(again, R.id.view_settings_username));
	}

	/** Registers the student 张小花 from the log-in screen; the screen that asks to join a class. */
	private static JoinClassByCodeActivity registerStudent(LoginView login) {
		// The log-in screen hides its register button; the tap reaches it all the same.
		login.findViewById(R.id.view_regeist_positive).performClick();
		// The register button shows a role dialog; choosing student here leads to the student
		// form.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_regist_selector_student).performClick();
		RegistView regist = AppDriver.open(RegistView.class, AppDriver.waitForNext(login));
		type(regist, R.id.account_input, "zhangxiaohua");
		type(regist, R.id.login_input, "secret4");
		// The username and password go on to the profile screen; the name typed there completes
		// the registration.
		regist.findViewById(R.id.view_regist_next).performClick();
		PerfectNewsView perfect = AppDriver.open(PerfectNewsView.class, AppDriver.waitForNext(regist));
		type(perfect, R.id.person_name_input, "张小花");
		perfect.findViewById(R.id.view_perfect_next).performClick();
		// The new account belongs to no class yet, so the app asks to join one.
		return AppDriver.open(JoinClassByCodeActivity.class, AppDriver.waitForNext(perfect));
	}

	@Test
	public void aNewAccountIsRegisteredAndCanLogIn() throws Exception {
		LoginView login = AppDriver.open(LoginView.class, AppDriver.splash());
		JoinClassByCodeActivity join = registerStudent(login);
		JsonObject user = stub.server.store.find("users", "username", "zhangxiaohua");
		assertEquals("张小花", user.get("name").getAsString());
		assertEquals("student", user.get("role").getAsString());
		// The only local Account row must be the newly registered user, matched by the server's
		// userId.
		Account stored = FoxDB.create(login, Constants.DB_NAME, Constants.DB_VERSION).findAll(Account.class).get(0);
		assertEquals(user.get("userId").getAsString(), stored.getUserId());

		// The back button of the join screen returns to log-in instead of going on without a
		// class.
		join.findViewById(R.id.widget_header_back).performClick();
		LoginView again = AppDriver.open(LoginView.class, AppDriver.waitForNext(join));
		type(again, R.id.view_login_username, "zhangxiaohua");
		type(again, R.id.view_login_password, "secret4");
		again.findViewById(R.id.view_login_positive).performClick();
		// Logging in again lands on the join screen once more, because the user is still in no
		// class.
		assertEquals(JoinClassByCodeActivity.class.getName(), AppDriver.waitForNext(again).getComponent().getClassName());
	}

	@Test
	public void joiningAClassByItsCodePutsTheUserInTheClass() {
		// The returned object is the store's own entry, read again after the join.
		JsonObject user = newUser("104", "zhangxiaohua", "secret4", "张小花", "student");
		LoginView login = AppDriver.logIn("zhangxiaohua", "secret4");
		JoinClassByCodeActivity join = AppDriver.open(JoinClassByCodeActivity.class, AppDriver.waitForNext(login));
		// The class code typed by hand. The server finds the class for this code before anything
		// is joined.
		type(join, R.id.join_code_edt, "SY3A12");
		join.findViewById(R.id.widget_header_tweet_text_operate).performClick();
		// The code is checked on the server, and the dialog that names the class appears after the
		// answer.
		StubServerRule.waitUntil("the class name", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing());
		Dialog confirm = ShadowDialog.getLatestDialog();
		// The dialog's text is the title resource formatted with the found class name.
		assertEquals(join.getString(R.string.select_join_school_dialog_title, "三年级二班"),
				((TextView) confirm.findViewById(R.id.dialog_content)).getText().toString());
		confirm.findViewById(R.id.dialog_button_positive).performClick();
		assertEquals(Main.class.getName(), AppDriver.waitForNext(join).getComponent().getClassName());
		// The join writes the class id and its school's id into the user entry as strings.
		assertEquals("12", user.get("classIds").getAsString());
		assertEquals("1", user.get("schoolId").getAsString());
		// Now in a school, the account's log-in opens the main screen.
		AppDriver.main("zhangxiaohua", "secret4");
	}

	@Test
	public void aScannedClassCodeFindsItsClass() {
		newUser("104", "zhangxiaohua", "secret4", "张小花", "student");
		JoinClassByCodeActivity join = AppDriver.open(JoinClassByCodeActivity.class,
				AppDriver.waitForNext(AppDriver.logIn("zhangxiaohua", "secret4")));
		// The scan button opens ZXing's CaptureActivity, which is checked below.
		join.findViewById(R.id.scan_qr_code).performClick();
		Intent scan = AppDriver.waitForNext(join);
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
		// The camera scan cannot run here: the code it read comes back as its result.
		Shadows.shadowOf(join).receiveResult(scan, Activity.RESULT_OK,
				new Intent().putExtra("result", "http://campus.example/join?param=SY3A12"));
		// The scan fills in the code and looks its class up at once; the join that follows is the
		// typed code's.
		assertEquals("SY3A12", text(join, R.id.join_code_edt));
		StubServerRule.waitUntil("the class name", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing());
		assertEquals(join.getString(R.string.select_join_school_dialog_title, "三年级二班"),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content)).getText().toString());
	}

	@Test
	public void aNewStudentJoinsASchoolFoundBySearch() {
		JoinClassByCodeActivity join = registerStudent(AppDriver.open(LoginView.class, AppDriver.splash()));
		// This button skips the class code and opens the school search.
		join.findViewById(R.id.just_join_school).performClick();
		JoinSchoolView schools = AppDriver.open(JoinSchoolView.class, AppDriver.waitForNext(join));
		// Of the stand-in's schools, the one whose name holds the query.
		AdapterView<?> list = searchSchools(schools, "实验");
		// A single school matches; each row ends with a newline.
		assertEquals("实验小学|\n", AppDriver.rows(list));
		tapRow(list, 0);
		// Tapping the school asks for confirmation first; confirm waits for the dialog and accepts
		// it.
		confirm();
		Main main = AppDriver.open(Main.class, AppDriver.waitForNext(schools));
		// The joined school's id is on the server before the main screen is read.
		assertEquals("1", stub.server.store.find("users", "username", "zhangxiaohua").get("schoolId").getAsString());
		main.findViewById(R.id.view_main_tab_me).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("张小花", text(main, R.id.view_settings_username));
	}

	@Test
	public void aTeacherRegistersInTheSchoolPickedOnTheProfile() {
		LoginView login = AppDriver.open(LoginView.class, AppDriver.splash());
		login.findViewById(R.id.view_regeist_positive).performClick();
		// Teacher, unlike student, asks for a school on the profile screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_regist_selector_teacher).performClick();
		RegistView regist = AppDriver.open(RegistView.class, AppDriver.waitForNext(login));
		// A phone number serves as the username.
		type(regist, R.id.account_input, "13800001234");
		type(regist, R.id.login_input, "secret6");
		regist.findViewById(R.id.view_regist_next).performClick();
		PerfectNewsView perfect = AppDriver.open(PerfectNewsView.class, AppDriver.waitForNext(regist));
		// The school field opens the school search when it takes the focus.
		perfect.findViewById(R.id.telephone_input).requestFocus();
		// The pick intent is kept so that its result can be delivered back to the profile screen
		// against this same request.
		Intent pick = AppDriver.waitForNext(perfect);
		JoinSchoolView schools = AppDriver.open(JoinSchoolView.class, pick);
		tapRow(searchSchools(schools, "实验"), 0);
		// Tapping a school finishes the search screen with a result, since it was opened for one.
		assertTrue(schools.isFinishing());
		// The two screens were opened separately, so Robolectric does not deliver the result by
		// itself. The code and intent set by the search screen are passed to the profile screen by
		// hand.
		Shadows.shadowOf(perfect).receiveResult(pick, Shadows.shadowOf(schools).getResultCode(),
				Shadows.shadowOf(schools).getResultIntent());
		// The school field shows the picked school's name, which the registration then uses.
		assertEquals("实验小学", text(perfect, R.id.telephone_input));
		type(perfect, R.id.person_name_input, "赵老师");
		type(perfect, R.id.email_input, "zhao@campus.example");
		perfect.findViewById(R.id.view_perfect_next).performClick();
		// A teacher who registers with a school goes straight to the main screen, with no join
		// step.
		assertEquals(Main.class.getName(), AppDriver.waitForNext(perfect).getComponent().getClassName());
		JsonObject user = stub.server.store.find("users", "username", "13800001234");
		assertEquals("teacher", user.get("role").getAsString());
		assertEquals("1", user.get("schoolId").getAsString());
	}

	@Test
	public void aClassFoundByLevelGradeAndNameIsJoined() {
		Main main = AppDriver.main("wanglaoshi", "secret1");
		// The app opens the code screen in this mode only from its join-class dialog, which no
		// screen shows (OperAuthorVerify always passes); opened here as that dialog opens it.
		JoinClassByCodeActivity code = AppDriver.open(JoinClassByCodeActivity.class,
				new Intent(main, JoinClassByCodeActivity.class));
		code.findViewById(R.id.join_code_bt).performClick();
		JoinClassBySearchActivity search = AppDriver.open(JoinClassBySearchActivity.class, AppDriver.waitForNext(code));
		// Pairs of the view to click and the dialog row to pick: the first level, the first grade,
		// and the second class.
		int[][] picks = { { R.id.join_level_layout, 0 }, { R.id.join_grade_layout, 0 }, { R.id.join_class_layout, 1 } };
		for (int[] pick : picks) {
			// The dialog shown before the click is remembered, so the wait ends only when a new
			// dialog, filled from the server, has replaced it.
			Dialog before = ShadowDialog.getLatestDialog();
			search.findViewById(pick[0]).performClick();
			StubServerRule.waitUntil("the choices", () -> ShadowDialog.getLatestDialog() != before);
			tapDialogRow(pick[1]);
		}
		// The picked names appear on the three rows in order: level, grade and class.
		assertEquals("小学|三年级|三年级二班", text(search, R.id.join_level_tv) + "|" + text(search, R.id.join_grade_tv)
				+ "|" + text(search, R.id.join_class_tv));
		search.findViewById(R.id.widget_header_tweet_text_operate).performClick();
		StubServerRule.waitUntil("the join", () -> search.isFinishing());
		// Teacher 101 keeps the class he was already in, and class 12 is added after it,
		// comma-separated.
		assertEquals("11,12", stub.server.store.user("101").get("classIds").getAsString());
	}

	@Test
	public void aSwitchedOffNotificationIsStillOffAfterARestart() {
		Main main = meTab("lixiaoming", "secret2");
		runMessageService(main);
		main.findViewById(R.id.view_settings_general_ll).performClick();
		CheckBox tweet = (CheckBox) AppDriver.open(GeneralSettingsView.class, AppDriver.waitForNext(main))
				.findViewById(R.id.general_settings_tweet);
		// The tweet notification starts out switched on, as loaded by the message service.
		assertTrue(tweet.isChecked());
		tweet.performClick();
		// The app starts again in a new process, which has loaded no settings yet (Robolectric keeps
		// the application object); the splash screen opens the main screen at once.
		((AppContext) RuntimeEnvironment.getApplication()).setNativeSetting(null);
		Main again = AppDriver.open(Main.class, AppDriver.splash());
		runMessageService(again);
		again.findViewById(R.id.view_main_tab_me).performClick();
		ShadowLooper.idleMainLooper();
		again.findViewById(R.id.view_settings_general_ll).performClick();
		GeneralSettingsView general = AppDriver.open(GeneralSettingsView.class, AppDriver.waitForNext(again));
		// Only the switch that was tapped is off after the restart; the chat message switch is
		// still on.
		assertFalse(((CheckBox) general.findViewById(R.id.general_settings_tweet)).isChecked());
		assertTrue(((CheckBox) general.findViewById(R.id.general_settings_msg_chat_message)).isChecked());
	}

	@Test
	public void anotherLanguageIsKeptAndTheAppStartsAgainInIt() {
		// pickLanguage returns the Main of the restarted app, and the tests go on with that one.
		Main main = pickLanguage(meTab("lixiaoming", "secret2"), R.id.general_settings_lang_en);
		assertEquals("en", AppContext.getSharedPreferenceUtils().getString("key_setting_language"));
		// Main's tabs, the me tab and the general settings screen.
		assertShows(main, "Feed", "Messages", "Apps", "Me", "Settings", "Log out");
		// Each pick restarts the app, so both the main screen and a newly opened settings screen
		// must show the new language.
		assertShows(generalSettings(main), "Settings", "As the phone", "Sound", "Vibration");
		main = pickLanguage(main, R.id.general_settings_lang_zh);
		assertEquals("zh", AppContext.getSharedPreferenceUtils().getString("key_setting_language"));
		assertShows(main, "动态", "应用", "系统设置", "退出登录");
		assertShows(generalSettings(main), "系统设置", "跟随系统", "声音");
		main = pickLanguage(main, R.id.general_settings_lang_tw);
		assertShows(main, "動態", "應用", "系統設置", "退出登錄");
		GeneralSettingsView general = generalSettings(main);
		assertShows(general, "系統設置", "跟隨系統", "聲音");
		// The settings show traditional Chinese as the language, and simplified can be picked again.
		assertTrue(((RadioButton) general.findViewById(R.id.general_settings_lang_tw)).isChecked());
		assertFalse(((RadioButton) general.findViewById(R.id.general_settings_lang_zh)).isChecked());
		main = pickLanguage(main, R.id.general_settings_lang_zh);
		assertShows(main, "动态", "应用", "系统设置", "退出登录");
	}

	@Test
	public void switchingOffEveryNotificationStoresThatNoneIsReceived() throws Exception {
		Main main = meTab("lixiaoming", "secret2");
		runMessageService(main);
		GeneralSettingsView general = generalSettings(main);
		// The three checkboxes are switched off one after another; each click is saved locally.
		general.findViewById(R.id.general_settings_tweet).performClick();
		general.findViewById(R.id.general_settings_msg_chat_message).performClick();
		general.findViewById(R.id.general_settings_msg_notification_message).performClick();
		// Only the first NativeSetting row is read; the assertions show that it holds the user's
		// notification flags.
		NativeSetting stored = FoxDB.create(general, Constants.DB_NAME, Constants.DB_VERSION).findAll(NativeSetting.class).get(0);
		assertFalse(stored.getIsNotification());
		assertFalse(stored.getIsReceiveNotification());
	}

	/**
	 * Opens the general settings from the me row; Main must already be on the me tab.
	 */
	private static GeneralSettingsView generalSettings(Main main) {
		main.findViewById(R.id.view_settings_general_ll).performClick();
		return AppDriver.open(GeneralSettingsView.class, AppDriver.waitForNext(main));
	}

	/** Picks the language in the general settings; the me tab of the app that starts again. */
	private static Main pickLanguage(Main main, int language) {
		// A language click makes the app restart, so the Main passed in is finished afterwards.
		generalSettings(main).findViewById(language).performClick();
		// Main takes the relogin broadcast and starts the app again.
		return startedAgain(main);
	}

	/** Main starts the app again (AppStart); the me tab of the Main that the splash opens then. */
	private static Main startedAgain(Main main) {
		// The first thing Main starts after a restart is AppStart, and Main is finishing.
		assertEquals(AppStart.class.getName(), AppDriver.waitForNext(main).getComponent().getClassName());
		assertTrue(main.isFinishing());
		// The Mains of earlier starts, finished but never destroyed here, take the broadcast too.
		ShadowLooper.idleMainLooper();
		while (Shadows.shadowOf(main).getNextStartedActivity() != null);
		// The splash now opens Main directly, since a user is still logged in.
		Main again = AppDriver.open(Main.class, AppDriver.splash());
		again.findViewById(R.id.view_main_tab_me).performClick();
		ShadowLooper.idleMainLooper();
		return again;
	}

	/**
	 * findViewsWithText with FIND_VIEWS_WITH_TEXT matches views whose text contains the string,
	 * ignoring case. So "Settings" also passes on a longer label. The failure message names the
	 * first text not found.
	 */
	private static void assertShows(Activity activity, String... texts) {
		for (String text : texts) {
			ArrayList<View> found = new ArrayList<>();
			activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
			assertFalse(text, found.isEmpty());
		}
	}

	@Test
	public void feedbackReachesTheAssistant() throws Exception {
		// The assistant (小秘书, user 10) reads the feedback on the chat server.
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", XmppConnectTool.DEFAULT_XMPP_PORT, "127.0.0.1");
		config.setSelfSignedCertificateEnabled(true);
		XMPPConnection assistant = new XMPPConnection(config);
		// The assistant connects before the app so that it is already online when the feedback is
		// sent.
		assistant.connect();
		try {
			// User 10 logs in with the app's default chat password and the resource "phone".
			assistant.login("10", XmppConnectTool.DEFAULT_XMPP_PSW, "phone");
			// The collector is created before anything is sent, so the message cannot arrive while
			// no one is collecting.
			PacketCollector inbox = assistant.createPacketCollector(new PacketTypeFilter(Message.class));
			Main main = meTab("lixiaoming", "secret2");
			// The service is not destroyed, so its chat connection stays open for the send.
			Robolectric.buildService(XmppChatService.class, started(main, XmppChatService.class)).create().startCommand(0, 1);
			// Sending before the chat log-in completes would have no connection to go through.
			StubServerRule.waitUntil("the chat log-in", () -> XmppConnectTool.getInstance(main).isXmppLogin());
			main.findViewById(R.id.view_settings_feedback_ll).performClick();
			FleafChatView chat = AppDriver.open(FleafChatView.class, AppDriver.waitForNext(main));
			assertEquals("小秘书", text(chat, R.id.widget_header_title));
			type(chat, R.id.widget_chat_input_msg_box, "建议增加夜间模式");
			chat.findViewById(R.id.widget_chat_input_send_msg).performClick();
			// A one-element array lets the lambda below store the received packet, since lambdas
			// capture only effectively final locals.
			Message[] message = new Message[1];
			// pollResult returns null while nothing has arrived, so the wait repeats until the
			// message comes.
			StubServerRule.waitUntil("the feedback", () -> (message[0] = (Message) inbox.pollResult()) != null);
			Message received = message[0];
			// The chat body is a JSON object, and the typed text is in its "msg" field.
			assertEquals("建议增加夜间模式", JsonParser.parseString(received.getBody()).getAsJsonObject().get("msg").getAsString());
			// The sender's JID starts with 102@, the logged-in user's id.
			assertTrue(received.getFrom().startsWith("102@"));
		} finally {
			assistant.disconnect();
		}
	}

	@Test
	public void theAboutScreenOffersTheNewerVersionOfTheServer() {
		// The server now reports a version above the 1.3.0.5853 shown on the about screen,
		// together with its notes.
		stub.server.store.object("androidVersion").addProperty("version", "1.3.1.6000");
		stub.server.store.object("androidVersion").addProperty("info", "班级相册可以排序");
		Main main = meTab("lixiaoming", "secret2");
		main.findViewById(R.id.view_settings_about_xxin_ll).performClick();
		AboutxxinView about = AppDriver.open(AboutxxinView.class, AppDriver.waitForNext(main));
		assertTrue(text(about, R.id.view_aboutxxin_version).endsWith("V1.3.0.5853"));
		about.findViewById(R.id.view_aboutxxin_version_update).performClick();
		// The update check finds the newer version and shows an offer; confirm waits for it and
		// clicks its positive button.
		Dialog offer = confirm();
		assertEquals(about.getString(R.string.sys_version_content, "1.3.1.6000", "班级相册可以排序"),
				((TextView) offer.findViewById(R.id.dialog_content)).getText().toString());
	}

	@Test
	public void theUsageAgreementPageLoads() throws IOException {
		Main main = meTab("lixiaoming", "secret2");
		main.findViewById(R.id.view_settings_about_xxin_ll).performClick();
		AboutxxinView about = AppDriver.open(AboutxxinView.class, AppDriver.waitForNext(main));
		about.findViewById(R.id.view_about_useinfo).performClick();
		WebViewActivity agreement = AppDriver.open(WebViewActivity.class, AppDriver.waitForNext(about));
		assertEquals(about.getString(R.string.view_about_useinfo), text(agreement, R.id.widget_header_title));
		// The page is read from the address the web view was told to load, served by the local
		// server.
		assertTrue(page(agreement).contains("<h3>使用协议</h3><p>本应用由学校提供给师生和家长使用"));
	}

	@Test
	public void theIntroductionPagesEndWithTheirButton() {
		Main main = meTab("lixiaoming", "secret2");
		main.findViewById(R.id.view_settings_about_xxin_ll).performClick();
		AboutxxinView about = AppDriver.open(AboutxxinView.class, AppDriver.waitForNext(main));
		about.findViewById(R.id.view_aboutxxin_introduce).performClick();
		IntroduceView intro = AppDriver.open(IntroduceView.class, AppDriver.waitForNext(about));
		ViewPager pages = (ViewPager) intro.findViewById(R.id.view_introduce_viewpage);
		// Four pages; the button is checked on the last one, index 3.
		assertEquals(4, pages.getAdapter().getCount());
		// Jumps to the last page with no scrolling animation, and idling lays the pages out.
		pages.setCurrentItem(3, false);
		ShadowLooper.idleMainLooper();
		// ViewPager keeps the current page and its neighbours as children in no fixed order. So
		// the loop clicks every button that is visible instead of taking a child by its index.
		for (int i = 0; i < pages.getChildCount(); i++) {
			View button = pages.getChildAt(i).findViewById(R.id.item_introduce_bt);
			if (button.getVisibility() == View.VISIBLE) {
				button.performClick();
			}
		}
		assertTrue(intro.isFinishing());
	}

	@Test
	public void aNewAvatarIsCroppedUploadedAndShown() throws Exception {
		Main main = meTab("lixiaoming", "secret2");
		main.findViewById(R.id.view_settings_photo).performClick();
		// Row 0 of the photo dialog is the gallery.
		tapDialogRow(0);
		// The gallery is a system screen: it hands back the picture the user chose.
		Intent pick = AppDriver.waitForNext(main);
		Shadows.shadowOf(main).receiveResult(pick, Activity.RESULT_OK, galleryPicture());
		// Handling the picture starts a crop screen.
		Intent crop = AppDriver.waitForNext(main);
		// The crop intent is resolved through the package manager, so the check works whether it
		// names its component or not.
		assertEquals(CropperActivity.class.getName(), main.getPackageManager().resolveActivity(crop, 0).activityInfo.name);
		// The cropper is built from a copy of the intent, with its real lifecycle run by setup.
		CropperActivity cropper = Robolectric.buildActivity(CropperActivity.class, new Intent(crop)).setup().get();
		// Child 1 of the switcher is shown once the picture has loaded into the cropper.
		StubServerRule.waitUntil("the picture", () -> ((ViewSwitcher) cropper.findViewById(R.id.switcher)).getDisplayedChild() == 1);
		cropper.findViewById(R.id.ok).performClick();
		StubServerRule.waitUntil("the crop", () -> cropper.isFinishing());
		// As with the school search, the cropper's result is passed back to Main by hand.
		Shadows.shadowOf(main).receiveResult(crop, Shadows.shadowOf(cropper).getResultCode(),
				Shadows.shadowOf(cropper).getResultIntent());
		// The upload stores an entry under the user's uid. Its width is read only once it exists.
		StubServerRule.waitUntil("the upload", () -> stub.server.store.find("settings.avatars", "uid", "102") != null);
		int width = keptWidth("settings.avatars", "102");
		ImageView photo = (ImageView) main.findViewById(R.id.view_settings_photo);
		// The me tab shows a bitmap with the uploaded width, so it displays the server's copy.
		StubServerRule.waitUntil("the new avatar", () -> shows(photo, width));
	}

	@Test
	public void aNewSpaceCoverIsCroppedUploadedAndShown() throws Exception {
		Main main = meTab("lixiaoming", "secret2");
		main.findViewById(R.id.view_settings_feeds).performClick();
		// A controller so that the space can be paused and resumed after the new cover is chosen.
		ActivityController<UserCenterRoom> room = Robolectric.buildActivity(UserCenterRoom.class,
				AppDriver.waitForNext(main)).setup();
		// The cover is the background view of the list's header.
		ImageView cover = ((XxinUserList) room.get().findViewById(R.id.list_view)).getBgView();
		// The space shows the cover that the server keeps for the user.
		int seeded = keptWidth("settings.covers", "102");
		StubServerRule.waitUntil("the kept cover", () -> shows(cover, seeded));
		cover.performClick();
		// Tapping the cover opens a popup window, and its title entry opens the background picker.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.dialog_title).performClick();
		ChangeBackgroudActivity change = AppDriver.open(ChangeBackgroudActivity.class, AppDriver.waitForNext(room.get()));
		// The last tile adds a picture of the user's own.
		tapRow((AdapterView<?>) change.findViewById(R.id.widget_class_pics_album_gridview), 8);
		// Again, row 0 of the source dialog is the gallery.
		tapDialogRow(0);
		Intent pick = AppDriver.waitForNext(change);
		Shadows.shadowOf(change).receiveResult(pick, Activity.RESULT_OK, galleryPicture());
		CropViewActivity crop = AppDriver.open(CropViewActivity.class, AppDriver.waitForNext(change));
		// The header button accepts the crop and uploads it.
		crop.findViewById(R.id.widget_header_tweet_text_operate).performClick();
		Intent back = AppDriver.waitForNext(crop);
		// Back to the space the user came from, which is kept (single top) and resumed.
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, main.getPackageManager().getActivityInfo(back.getComponent(), 0).launchMode);
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		int width = keptWidth("settings.covers", "102");
		// A width different from the seeded one shows that the server's cover was replaced.
		assertTrue(width != seeded);
		room.pause().resume();
		StubServerRule.waitUntil("the new cover", () -> shows(cover, width));
	}

	@Test
	public void anAppTurnedOffInTheAppSettingsLeavesTheApplicationsTab() throws Exception {
		// Uses the seeded account lijiazhang, whose applications tab lists 校园图书馆 first.
		Main main = AppDriver.main("lijiazhang", "secret3");
		main.findViewById(R.id.view_main_tab_application).performClick();
		ShadowLooper.idleMainLooper();
		AdapterView<?> apps = (AdapterView<?>) main.findViewById(R.id.view_application_apps_list);
		// The list has no adapter until the apps arrive, so both are checked.
		StubServerRule.waitUntil("the apps", () -> apps.getAdapter() != null && AppDriver.rows(apps).startsWith("校园图书馆|"));
		// The last tile, "更多", opens the app settings.
		tapRow(apps, AppDriver.rows(apps).split("\n").length - 1);
		Intent open = AppDriver.waitForNext(main);
		// The intent is kept so that its result can be delivered back to Main afterwards.
		AppSettingView settings = AppDriver.open(AppSettingView.class, open);
		// Idling lets the pager add its fragments before they are looked up.
		ShadowLooper.idleMainLooper();
		// The "我的应用" tab lists the apps turned on; its button, named so, turns the app off.
		ListView mine = (ListView) ((AppSettingFragment) settings.getSupportFragmentManager()
				.findFragmentByTag(AppSettingView.makeFragmentName(R.id.pager, 1))).getView().findViewById(R.id.appsLv);
		// The fragment is found by the tag makeFragmentName builds from the pager id and page 1.
		// Its row shows the app's name, followed by its button labelled 关闭.
		assertTrue(AppDriver.rows(mine).startsWith("校园图书馆|关闭|"));
		// The click goes to a view freshly built from the adapter for row 0. The list being empty
		// afterwards shows that the adapter's data was changed.
		mine.getAdapter().getView(0, null, mine).findViewById(R.id.btnOpen).performClick();
		assertEquals("", AppDriver.rows(mine));
		// Going back finishes the settings screen with the result that Main reads.
		settings.findViewById(R.id.widget_header_back).performClick();
		Shadows.shadowOf(main).receiveResult(open, Shadows.shadowOf(settings).getResultCode(),
				Shadows.shadowOf(settings).getResultIntent());
		// Once the result is delivered, the applications tab lists the app no more.
		assertFalse(AppDriver.rows(apps).contains("校园图书馆"));
		// The first local Appx row is marked as not self, which is how the app stays turned off.
		assertFalse(FoxDB.create(main, Constants.DB_NAME, Constants.DB_VERSION).findAll(Appx.class).get(0).isSelf());
	}
}
