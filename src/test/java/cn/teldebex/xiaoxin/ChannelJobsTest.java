/*
 * Logs in as a teacher, opens two channel tiles on the applications tab through AppDriver, and
 * reads each channel's header title and thread rows once the stub server's threads have reached
 * the list. The field opened carries the last channel screen from channel() to the test, so the
 * test can tap a thread there. Robolectric's web view renders nothing, so the thread's page is
 * checked by fetching the URL the web view was last asked to load.
 */
package cn.teldebex.xiaoxin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.view.ChannelActivity;
import cn.teldebex.xiaoxin.view.Main;
import cn.teldebex.xiaoxin.view.WebViewActivity;

/**
 * The teacher and parent channels: their tiles on the applications tab open the threads of the
 * school's forum.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelJobsTest {

	@Rule
	public StubServerRule stub = new StubServerRule();

	/** The channel opened last. */
	private Activity opened;

	/** The header title, then each thread row's subject and author, once the threads show. */
	private List<String> channel(Main main, String appId) {
		// Both returns the screen and records it in opened, which the test needs later to tap a
		// thread of the channel opened second.
		Activity channel = opened = AppDriver.open(ChannelActivity.class, AppDriver.openApp(main, appId));
		ViewGroup list = (ViewGroup) channel.findViewById(R.id.listView);
		List<String> shown = new ArrayList<String>();
		// The condition runs again on each poll, so the list is cleared each time; otherwise rows
		// read on earlier polls would pile up as duplicates.
		StubServerRule.waitUntil("the threads", () -> {
			ShadowLooper.idleMainLooper();
			shown.clear();
			shown.add(((TextView) channel.findViewById(R.id.widget_header_title)).getText().toString());
			for (int i = 0; i < list.getChildCount(); i++) {
				// Only rows carrying a thread title are read, so a row without that view, such as
				// the list's header row, adds nothing.
				if (list.getChildAt(i).findViewById(R.id.item_channel_title) != null) {
					shown.add(((TextView) list.getChildAt(i).findViewById(R.id.item_channel_title)).getText() + "|"
							+ ((TextView) list.getChildAt(i).findViewById(R.id.item_channel_name)).getText());
				}
			}
			// More than one entry means the title plus at least one thread; the title alone is
			// present from the first poll.
			return shown.size() > 1;
		});
		return shown;
	}

	@Test
	public void aTeacherOpensTheTeacherAndTheParentChannelWithTheirThreads() throws Exception {
		Main main = AppDriver.main("wanglaoshi", "secret1");
		assertEquals(Arrays.asList("教师频道", "新学期教研活动安排|王老师"), channel(main, Constants.APP_ID_CHANNAL_TEACHER));
		assertEquals(Arrays.asList("家长频道", "周末亲子阅读分享|匿名", "孩子写作业拖拉怎么办？|李家长"),
				channel(main, Constants.APP_ID_CHANNAL_PARENT));

		// A thread's row (after the list's header row) opens its page.
		((ListView) opened.findViewById(R.id.listView)).performItemClick(null, 1, 1);
		WebViewActivity thread = AppDriver.open(WebViewActivity.class, AppDriver.waitForNext(opened));
		String url = Shadows.shadowOf((WebView) thread.findViewById(R.id.webview)).getLastLoadedUrl();
		// The URL is fetched over HTTP from the stub server, and the raw page is searched for the
		// thread's subject heading followed by its author.
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<h3>周末亲子阅读分享</h3><p>匿名"));
		}
	}
}
