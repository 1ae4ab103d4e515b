package cn.teldebex.xiaoxin;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import cn.teldebex.xiaoxin.view.LoginView;
import cn.teldebex.xiaoxin.view.Main;

/**
 * Drives the app from its start as a user does: the splash screen, the log-in screen, the screens
 * each step opens with the intent the app built.
 */
public class AppDriver {

	/** Runs the splash screen to its end and returns the intent of the screen it opens. */
	public static Intent splash() {
		AppStart start = Robolectric.buildActivity(AppStart.class).setup().get();
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		return Shadows.shadowOf(start).getNextStartedActivity();
	}

	/** Types the user's name and password on the log-in screen the splash opened and taps log in. */
	public static LoginView logIn(String username, String password) {
		LoginView login = Robolectric.buildActivity(LoginView.class, splash()).setup().get();
		((EditText) login.findViewById(R.id.view_login_username)).setText(username);
		((EditText) login.findViewById(R.id.view_login_password)).setText(password);
		login.findViewById(R.id.view_login_positive).performClick();
		return login;
	}

	/** Logs in and opens the main screen that the log-in starts. */
	public static Main main(String username, String password) {
		Intent next = waitForNext(logIn(username, password));
		assertEquals(Main.class.getName(), next.getComponent().getClassName());
		return open(Main.class, next);
	}

	/** Waits until the activity starts another screen and returns that intent. */
	public static Intent waitForNext(Activity activity) {
		ShadowActivity shadow = Shadows.shadowOf(activity);
		Intent[] next = new Intent[1];
		StubServerRule.waitUntil("the next screen", () -> (next[0] = shadow.getNextStartedActivity()) != null);
		return next[0];
	}

	/** Opens the screen of the intent, as the system does when the app starts it. */
	public static <T extends Activity> T open(Class<T> screen, Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}
}
