/*
 * Builds the exam widgets directly in a Robolectric activity and drives them with measure, layout
 * and touch calls. LineBreakLayout is measured at a fixed width to see where its rows wrap.
 * DragSortListView is dragged by synthetic motion events while its drop listener records the rows.
 * RadioGroups is clicked through buttons nested one level down.
 */
package cn.teldebex.xiaoxin.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.teldebex.xiaoxin.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The layout and input rules the exam questions rest on: blanks wrap into lines, a dragged answer
 * reports where it was dropped, and one option of a single-choice question is checked at a time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ExamWidgetsTest {

	@Test
	public void lineBreakLayoutStartsANewLineForAChildThatDoesNotFit() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LineBreakLayout layout = new LineBreakLayout(activity);
		// Three 200 px children in 500 px: the first two fit in 400 px, but the third would reach
		// 600, so it wraps.
		int[][] sizes = { { 200, 50 }, { 200, 60 }, { 200, 40 } };
		for (int[] size : sizes) {
			layout.addView(new View(activity), new ViewGroup.LayoutParams(size[0], size[1]));
		}
		// Width is exact and height unspecified, so the measured height is the sum of the row
		// heights.
		layout.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		layout.layout(0, 0, 500, layout.getMeasuredHeight());

		// Each row is as tall as its tallest child, so 60 + 40 gives 100. The wrapped child starts
		// at x 0 and y 60.
		assertEquals(100, layout.getMeasuredHeight());
		assertEquals(200, layout.getChildAt(1).getLeft());
		assertEquals(0, layout.getChildAt(2).getLeft());
		assertEquals(60, layout.getChildAt(2).getTop());
	}

	@Test
	public void dragSortListViewReportsTheRowsOfTheDragAndTheDrop() {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DragSortListView list = new DragSortListView(activity, Robolectric.buildAttributeSet().build());
		// Every row is 100 px high, so row n spans y 100n to 100n + 100. Each row's view carries
		// the drag_handle id.
		list.setAdapter(new ArrayAdapter<String>(activity, 0, Arrays.asList("a", "b", "c", "d")) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView row = new TextView(activity);
				row.setId(R.id.drag_handle);
				row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
				row.setText(getItem(position));
				return row;
			}
		});
		// Collects each (from, to) pair that the list reports.
		final List<int[]> drops = new ArrayList<int[]>();
		list.setDropListener(new DragSortListView.DropListener() {
			@Override
			public void drop(int from, int to) {
				drops.add(new int[] { from, to });
			}
		});
		activity.setContentView(list);
		// Measured and laid out by hand so that the rows have positions before the touch events
		// arrive.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);

		long t = SystemClock.uptimeMillis();
		// Down at y 50 is in row 0. The moves end at y 250 in row 2, so release reports drop(0,
		// 2).
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 50, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 150, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, 250, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 10, 250, 0));

		assertEquals(1, drops.size());
		assertEquals(0, drops.get(0)[0]);
		assertEquals(2, drops.get(0)[1]);

		// Released where it was taken from, a row is dropped on itself.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_DOWN, 10, 150, 0));
		// Down at y 150 and up at y 160 both fall in row 1, which spans 100 to 200.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, 10, 160, 0));
		assertEquals(1, drops.get(1)[0]);
		assertEquals(1, drops.get(1)[1]);
	}

	@Test
	public void radioGroupsKeepsOneNestedButtonChecked() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Each button sits inside a RelativeLayout rather than directly in the group, a case a
		// plain RadioGroup does not track.
		RadioGroups group = new RadioGroups(activity);
		RadioButton[] buttons = new RadioButton[3];
		for (int i = 0; i < buttons.length; i++) {
			RelativeLayout row = new RelativeLayout(activity);
			buttons[i] = new RadioButton(activity);
			// These ids, 0 to 2, are what the listener reports.
			buttons[i].setId(i);
			row.addView(buttons[i]);
			group.addView(row);
		}
		final List<Integer> checked = new ArrayList<Integer>();
		group.setOnCheckedChangeListener(new RadioGroups.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroups g, int checkedId) {
				checked.add(checkedId);
			}
		});

		buttons[1].performClick();
		buttons[2].performClick();

		// The listener fires once per click with the new id, and checking button 2 unchecks button
		// 1.
		assertEquals(Arrays.asList(1, 2), checked);
		assertFalse(buttons[1].isChecked());
		assertTrue(buttons[2].isChecked());
	}
}
