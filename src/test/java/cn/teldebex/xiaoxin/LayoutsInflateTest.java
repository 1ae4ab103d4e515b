package cn.teldebex.xiaoxin;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

/**
 * Inflates every layout of R through a FragmentActivity's inflater, so custom views are built
 * from their XML and fragment tags resolve as they do in the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class LayoutsInflateTest {

	@Test
	public void everyLayoutInflates() throws Exception {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		LayoutInflater inflater = activity.getLayoutInflater();
		FrameLayout parent = new FrameLayout(activity);
		List<String> failures = new ArrayList<String>();
		for (Field field : R.layout.class.getFields()) {
			try {
				inflater.inflate(field.getInt(null), parent, false);
			} catch (Throwable e) {
				Throwable cause = e;
				while (cause.getCause() != null) {
					cause = cause.getCause();
				}
				failures.add(field.getName() + ": " + cause);
			}
		}
		assertTrue(failures.size() + " layouts fail:\n" + String.join("\n", failures),
				failures.isEmpty());
	}
}
