package cn.teldebex.xiaoxin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import android.content.Intent;
import android.widget.TextView;

import cn.teldebex.xiaoxin.view.Main;

/**
 * The host's part of the start command (start.sh), not a test: Robolectric launches AppStart
 * against the running backend stand-in, logs in as a user of its data file and reports which
 * screens opened.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void start() {
		String username = System.getProperty("launch.username", "wanglaoshi");
		String password = System.getProperty("launch.password", "secret1");
		Intent next = AppDriver.splash();
		System.out.println("AppStart opened " + next.getComponent().getShortClassName().substring(6));
		Intent afterLogin = AppDriver.waitForNext(AppDriver.logIn(username, password));
		Main main = AppDriver.open(Main.class, afterLogin);
		System.out.println("LoginView: logged in as " + username + ", opened "
				+ afterLogin.getComponent().getShortClassName().substring(6));
		main.findViewById(R.id.view_main_tab_me).performClick();
		ShadowLooper.idleMainLooper();
		System.out.println("Main shows the tabs " + main.getString(R.string.widget_footer_tweet) + ", "
				+ main.getString(R.string.widget_footer_conversation) + ", "
				+ main.getString(R.string.widget_footer_application) + ", "
				+ main.getString(R.string.widget_footer_me) + "; the user: "
				+ ((TextView) main.findViewById(R.id.view_settings_username)).getText());
	}
}
