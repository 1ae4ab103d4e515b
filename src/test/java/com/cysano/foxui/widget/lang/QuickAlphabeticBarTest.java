/*
 * Drives QuickAlphabeticBar with synthetic touch events and records the letter listener's calls.
 * It checks that the reported letter follows the finger's y offset, and that release reports the
 * last letter pressed.
 */
package com.cysano.foxui.widget.lang;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QuickAlphabeticBarTest {

	/**
	 * Sends one event at x 5 and the given y, then recycles it because MotionEvent.obtain takes
	 * events from a pool.
	 */
	private static void touch(QuickAlphabeticBar bar, int action, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, 5, y, 0);
		bar.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void reportsTheLetterUnderTheFinger() {
		QuickAlphabeticBar bar = new QuickAlphabeticBar(RuntimeEnvironment.getApplication(), null);
		// 27 letters ("#", A to Z) over 270 px: 10 px each.
		bar.setHight(270);
		final List<String> events = new ArrayList<String>();
		bar.setOnLetterListener(new QuickAlphabeticBar.OnLetterListener() {
			@Override
			public void onLetterPressed(String s) {
				events.add("pressed " + s);
			}

			@Override
			public void onLetterReleased(String s) {
				events.add("released " + s);
			}
		});

		// y 5 is slot 0, "#"; y 35 and y 38 both fall in slot 3, C, so C is pressed only once. y
		// 300 lies past the bar's 270 px and is reported as Z, the last slot, which the release
		// also reports.
		touch(bar, MotionEvent.ACTION_DOWN, 5);
		touch(bar, MotionEvent.ACTION_MOVE, 35);
		touch(bar, MotionEvent.ACTION_MOVE, 38);
		touch(bar, MotionEvent.ACTION_MOVE, 300);
		touch(bar, MotionEvent.ACTION_UP, 300);

		List<String> expected = new ArrayList<String>();
		expected.add("pressed #");
		expected.add("pressed C");
		expected.add("pressed Z");
		expected.add("released Z");
		assertEquals(expected, events);
	}
}
