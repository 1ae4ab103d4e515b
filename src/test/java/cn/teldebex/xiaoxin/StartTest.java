/*
 * Drives the app's start-up screens through Robolectric against a local server that StubServerRule
 * runs. Each test starts from the splash or the log-in screen through AppDriver, waits for the
 * screen that opens next, and checks what that screen shows. assertMainShows opens Main from a
 * given intent and reads the user's display name off the settings tab. The stored-account case
 * logs in earlier in the same test, because a splash with no account opens log-in instead.
 */
package cn.teldebex.xiaoxin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.widget.TextView;

import cn.teldebex.xiaoxin.service.xmpp.XmppChatService;
import cn.teldebex.xiaoxin.service.xmpp.XmppConnectTool;
import cn.teldebex.xiaoxin.view.LoginView;
import cn.teldebex.xiaoxin.view.Main;

/**
 * The start: splash, log-in and the main screen, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Before each test the rule starts a fresh server. After each test it waits for the app's
	 * background tasks, then clears the static state they leave behind.
	 */
	@Rule
	public StubServerRule stub = new StubServerRule();

	/**
	 * Opens Main from the intent, switches to the "me" tab and idles the main looper so the tab's
	 * views are filled before the username is compared. It returns the screen so a caller can
	 * inspect what that screen started.
	 */
	private static Main assertMainShows(Intent next, String name) {
		Main main = AppDriver.open(Main.class, next);
		main.findViewById(R.id.view_main_tab_me).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(name, ((TextView) main.findViewById(R.id.view_settings_username)).getText().toString());
		return main;
	}

	@Test
	public void splashWithNoAccountOpensLogin() {
		assertEquals(LoginView.class.getName(), AppDriver.splash().getComponent().getClassName());
	}

	@Test
	public void loginWithTheRightPasswordOpensMainAndAnXmppSession() throws Exception {
		Main main = assertMainShows(AppDriver.waitForNext(AppDriver.logIn("wanglaoshi", "secret1")), "王老师");
		// Robolectric only records the service intent that Main started, so the test builds that
		// service and runs its start command itself.
		Intent chat = Shadows.shadowOf(main).getNextStartedService();
		assertEquals(XmppChatService.class.getName(), chat.getComponent().getClassName());
		Robolectric.buildService(XmppChatService.class, chat).create().startCommand(0, 1);
		// The XMPP log-in completes later, so the test polls for it instead of asserting at once.
		StubServerRule.waitUntil("the XMPP log-in", () -> XmppConnectTool.getInstance(main).isXmppLogin());
		// The full user is the account's number at the local host, followed by the app's fixed
		// resource.
		assertEquals("101@127.0.0.1/" + XmppConnectTool.XMPP_RESOURCE,
				XmppConnectTool.getInstance(main).getConnection().getUser());
	}

	@Test
	public void loginWithAWrongPasswordStaysOnLoginWithTheError() {
		LoginView login = AppDriver.logIn("wanglaoshi", "wrong");
		// The error arrives later as a custom toast, so the test waits for any toast and then
		// reads its content view.
		StubServerRule.waitUntil("the error", () -> ShadowToast.getLatestToast() != null);
		TextView text = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.widget_toast_content);
		assertEquals(login.getString(R.string.ex_login_prefix,
				login.getString(R.string.ex_login_failed_username_or_password_invalide)), text.getText().toString());
		// No activity started and the log-in button still shown mean the screen stayed on log-in.
		assertNull(Shadows.shadowOf(login).getNextStartedActivity());
		assertTrue(login.findViewById(R.id.view_login_positive).isShown());
	}

	@Test
	public void splashWithAStoredAccountOpensMain() {
		// This first log-in stores the account that the later splash finds.
		AppDriver.waitForNext(AppDriver.logIn("lixiaoming", "secret2"));
		assertMainShows(AppDriver.splash(), "李小明");
	}
}
