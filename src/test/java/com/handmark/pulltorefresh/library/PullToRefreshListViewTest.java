/*
 * Drives a pull-to-refresh list inside a Robolectric activity with synthetic touch drags and
 * records which refresh callbacks fire. Each drag sends a down, two moves and an up, then runs the
 * main looper so posted work settles. A short pull fires nothing, a long pull from the top fires
 * the pull-down callback once and a second is ignored until onRefreshComplete, after which a long
 * upward pull fires the pull-up callback.
 */
package com.handmark.pulltorefresh.library;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PullToRefreshListViewTest {

	private PullToRefreshListView view;

	@Test
	public void pullingPastTheStartOrEndFiresTheListenerOncePerRefresh() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// An empty attribute set leaves the view at its defaults until the mode is set below.
		view = new PullToRefreshListView(activity, Robolectric.buildAttributeSet().build());
		activity.setContentView(view);
		view.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
				Arrays.asList("a", "b", "c")));
		view.setMode(PullToRefreshBase.Mode.BOTH);
		final List<String> calls = new ArrayList<String>();
		view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("now");
				calls.add("down");
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				calls.add("up");
			}
		});
		// Runs pending layout work so the list's children exist before they are inspected.
		shadowOf(Looper.getMainLooper()).idle();
		// The start strip is the list's first row, so the first item is at position 1.
		assertEquals("a", ((ListView) view.getChildAt(0)).getItemAtPosition(1));

		// A 40-pixel pull stays short of what triggers a refresh, so no callback fires.
		drag(10, 50);
		assertEquals(Arrays.<String>asList(), calls);
		drag(10, 300);
		// Repeated while the first refresh is still running; the recorded calls show it is not
		// counted again.
		drag(10, 300);
		assertEquals(Arrays.asList("down"), calls);

		view.onRefreshComplete();
		shadowOf(Looper.getMainLooper()).idle();
		drag(300, 10);
		assertEquals(Arrays.asList("down", "up"), calls);
	}

	private void drag(float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		// The middle move is 30 pixels along the drag direction, so each drag reaches its end in
		// two steps.
		float midY = fromY + (toY > fromY ? 30 : -30);
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, midY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 50, toY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 50, toY, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
