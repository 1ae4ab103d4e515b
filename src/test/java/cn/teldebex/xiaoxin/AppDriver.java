package cn.teldebex.xiaoxin;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.teldebex.chat.core.entity.App;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.view.FleafChatView;
import cn.teldebex.xiaoxin.view.GroupInfoActivity;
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

	/**
	 * Logs in, opens the applications tab and taps the tile of the built-in application of that
	 * id (Constants.APP_ID_…); the intent of the screen it starts.
	 */
	public static Intent openApp(String username, String password, String appId) {
		return openApp(main(username, password), appId);
	}

	/** On the main screen, opens the applications tab and taps the tile (see above). */
	public static Intent openApp(Main main, String appId) {
		main.findViewById(R.id.view_main_tab_application).performClick();
		View[] tile = new View[1];
		StubServerRule.waitUntil("the application " + appId, () -> {
			ViewGroup apps = (ViewGroup) main.findViewById(R.id.view_application_service_apps);
			for (int i = 0; apps != null && i < apps.getChildCount(); i++) {
				if (appId.equals(((App) apps.getChildAt(i).getTag()).getId())) {
					tile[0] = apps.getChildAt(i);
				}
			}
			return tile[0] != null;
		});
		tile[0].performClick();
		return waitForNext(main);
	}

	/**
	 * Logs in, taps the group in the contacts, opens the group's info from its chat and waits
	 * until it shows the members (with them the user's role in the group).
	 */
	public static GroupInfoActivity groupInfo(String username, String password, String group) {
		Main main = main(username, password);
		main.findViewById(R.id.view_main_tab_conversation).performClick();
		ShadowLooper.idleMainLooper();
		main.findViewById(R.id.widget_header_conversion_contacts).performClick();
		ShadowLooper.idleMainLooper();
		ExpandableListView contacts = (ExpandableListView) main.findViewById(R.id.view_contacts_elv);
		View[] row = new View[1];
		// The contacts may show before the server's answer refills them.
		StubServerRule.waitUntil("the group in the contacts", () -> {
			for (int g = 0; contacts.getExpandableListAdapter() != null && row[0] == null
					&& g < contacts.getExpandableListAdapter().getGroupCount(); g++) {
				contacts.expandGroup(g);
				for (int c = 0; row[0] == null && c < contacts.getExpandableListAdapter().getChildrenCount(g); c++) {
					contacts.setSelectedChild(g, c, true);
					ShadowLooper.idleMainLooper();
					for (int i = 0; i < contacts.getChildCount(); i++) {
						TextView name = (TextView) contacts.getChildAt(i).findViewById(R.id.view_item_contact_child_tv);
						if (name != null && group.equals(name.getText().toString())) {
							row[0] = contacts.getChildAt(i);
						}
					}
				}
			}
			return row[0] != null;
		});
		row[0].findViewById(R.id.view_item_contact_child_icon).performClick();
		FleafChatView chat = open(FleafChatView.class, waitForNext(main));
		chat.findViewById(R.id.widget_header_setting).performClick();
		GroupInfoActivity info = open(GroupInfoActivity.class, waitForNext(chat));
		ViewGroup tiles = (ViewGroup) info.findViewById(R.id.member_layout);
		StubServerRule.waitUntil("the group", () -> tiles.getChildCount() > 0);
		return info;
	}

	/**
	 * Opens the screen of the intent, as the system does when the app starts it. Every view field
	 * of the screen must have been injected (the injection leaves a field null whose view is of
	 * another type), and every control shown must show a word or an image.
	 */
	public static <T extends Activity> T open(Class<T> screen, Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		T opened = Robolectric.buildActivity(screen, intent).setup().get();
		StringBuilder faults = new StringBuilder();
		// The fields of its classes too that the app wrote (a screen may inject its superclass's).
		for (Class<?> type = screen; type.getName().startsWith("cn.teldebex."); type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				try {
					field.setAccessible(true);
					if (field.isAnnotationPresent(ViewInject.class) && field.get(opened) == null) {
						faults.append(field.getName()).append(" not injected; ");
					}
				} catch (IllegalAccessException e) {
					throw new AssertionError(e);
				}
			}
		}
		blank(opened.getWindow().getDecorView(), faults);
		assertEquals(screen.getSimpleName(), "", faults.toString());
		return opened;
	}

	/** Adds the controls shown in the view that show neither a word nor an image. */
	private static void blank(View view, StringBuilder faults) {
		if (!view.isShown()) {
			return;
		}
		if (view.isClickable() && (view instanceof Button ? ((Button) view).getText().length() == 0
				: view instanceof ImageView && ((ImageView) view).getDrawable() == null
						&& (view instanceof ImageButton || view.getBackground() == null))) {
			// Views the code makes have ids that are no resource.
			boolean named = view.getId() > 0 && view.getId() >>> 24 != 0;
			faults.append(named ? view.getResources().getResourceEntryName(view.getId())
					: view.getClass().getSimpleName()).append(" blank; ");
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			blank(((ViewGroup) view).getChildAt(i), faults);
		}
	}

	/** The texts shown in the view, each followed by "|". */
	public static String texts(View view) {
		StringBuilder texts = new StringBuilder();
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			texts.append(((TextView) view).getText()).append('|');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts.toString();
	}

	/** The rows of the list, one a line (a pull-to-refresh list's header row included). */
	public static String rows(AdapterView<?> list) {
		StringBuilder rows = new StringBuilder();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			rows.append(texts(list.getAdapter().getView(i, null, list))).append('\n');
		}
		return rows.toString();
	}
}
