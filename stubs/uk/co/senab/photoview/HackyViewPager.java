// Stand-in for the HackyViewPager that PhotoView's users add beside it (not part of PhotoView 1.2.4 on Maven Central): a support-v4 ViewPager for pages of zoomable PhotoViews.
package uk.co.senab.photoview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A pinch on a PhotoView page can leave the pager reading a pointer that is already gone,
 * which makes ViewPager throw IllegalArgumentException; such a touch is then simply not taken
 * by the pager and stays with the page.
 */
public class HackyViewPager extends ViewPager {

	public HackyViewPager(Context context) {
		super(context);
	}

	public HackyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
