/*
 * Checks that FoxIocActivity and FoxIocFragment fill their @ViewInject and @Inject fields as soon
 * as their view is made, before the rest of onCreate or onCreateView runs, using beans from
 * beans.xml.
 */
package cn.dorrolor.foxioc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;

import com.cysano.foxutils.tool.HttpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FoxIocViewTest {

	@Test
	public void fieldsAreInjectedRightAfterTheViewIsMade() {
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		// textInOnCreate was read right after setContentView, so the injection happens inside that
		// call.
		assertNotNull(host.textInOnCreate);
		assertSame(host.findViewById(android.R.id.text1), host.text);
		// The injected bean carries the host value that beans.xml gives httpUtils.
		assertEquals("http://127.0.0.1:8480/", host.http.getHost());

		Page page = new Page();
		host.getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, page).commit();
		// Runs the commit now, so that onCreateView has run before the asserts.
		host.getSupportFragmentManager().executePendingTransactions();
		assertNotNull(page.textInOnCreateView);
		assertSame(page.getView().findViewById(android.R.id.text1), page.text);
		// The id is the same as the activity's, but the fragment finds the view in its own
		// inflated layout.
		assertNotSame(host.text, page.text);
		// The activity and the fragment get one and the same instance, although this @Inject names
		// no bean.
		assertSame(host.http, page.httpUtils);
	}

	/** Without overrides the bean location is beans.xml. */
	public static class Host extends FoxIocActivity {
		@ViewInject(id = android.R.id.text1)
		private TextView text;
		@Inject(name = "httpUtils")
		private HttpUtils http;
		TextView textInOnCreate;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(android.R.layout.simple_list_item_1);
			textInOnCreate = text;
		}
	}

	public static class Page extends FoxIocFragment {
		@ViewInject(id = android.R.id.text1)
		private TextView text;
		@Inject
		private HttpUtils httpUtils;
		TextView textInOnCreateView;

		@Override
		public View onCreateView(FoxLayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// Inflating through FoxLayoutInflater fills the fragment's fields before this method
			// returns.
			View view = inflater.inflate(android.R.layout.simple_list_item_1, null);
			textInOnCreateView = text;
			return view;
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
}
