package cn.teldebex.xiaoxin;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.view.ChannelActivity;
import cn.teldebex.xiaoxin.view.Main;

/**
 * The teacher and parent channels: their tiles on the applications tab open the threads of the
 * school's forum.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelJobsTest {

	@Rule
	public StubServerRule stub = new StubServerRule();

	/** The header title, then each thread row's subject and author, once the threads show. */
	private static List<String> channel(Main main, String appId) {
		Activity channel = AppDriver.open(ChannelActivity.class, AppDriver.openApp(main, appId));
		ViewGroup list = (ViewGroup) channel.findViewById(R.id.listView);
		List<String> shown = new ArrayList<String>();
		StubServerRule.waitUntil("the threads", () -> {
			ShadowLooper.idleMainLooper();
			shown.clear();
			shown.add(((TextView) channel.findViewById(R.id.widget_header_title)).getText().toString());
			for (int i = 0; i < list.getChildCount(); i++) {
				if (list.getChildAt(i).findViewById(R.id.item_channel_title) != null) {
					shown.add(((TextView) list.getChildAt(i).findViewById(R.id.item_channel_title)).getText() + "|"
							+ ((TextView) list.getChildAt(i).findViewById(R.id.item_channel_name)).getText());
				}
			}
			return shown.size() > 1;
		});
		return shown;
	}

	@Test
	public void aTeacherOpensTheTeacherAndTheParentChannelWithTheirThreads() {
		Main main = AppDriver.main("wanglaoshi", "secret1");
		assertEquals(Arrays.asList("教师频道", "新学期教研活动安排|王老师"), channel(main, Constants.APP_ID_CHANNAL_TEACHER));
		assertEquals(Arrays.asList("家长频道", "周末亲子阅读分享|匿名", "孩子写作业拖拉怎么办？|李家长"),
				channel(main, Constants.APP_ID_CHANNAL_PARENT));
	}
}
