/*
 * Each layout pass turns the pending scroll position nextX into a shift dx against currentX, takes
 * off children pushed wholly out of either side into a reuse queue, fills gaps on the right and
 * then the left with adapter views, and places the children from displayOffset. Gestures, the
 * Scroller and scrollTo only move nextX and ask for layout, so onLayout is the one place the
 * children move. Between leftViewIndex and rightViewIndex lie the attached rows, so the child at
 * index i is adapter position leftViewIndex + 1 + i.
 */
package cn.teldebex.xiaoxin.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;

/**
 * A list laid out from left to right that scrolls sideways. Only the rows that can be seen are
 * attached; rows that scroll out are kept and handed to the adapter again. A tap on a row goes to
 * the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter adapter;

	/** Adapter position of the row just left of the first attached row. */
	private int leftViewIndex = -1;

	/** Adapter position of the row just right of the last attached row. */
	private int rightViewIndex = 0;

	/** Scroll position of the content, in pixels from its left end. */
	private int currentX;

	/**
	 * Scroll position the next layout pass moves to; onLayout clamps it to the range 0 to maxX.
	 */
	private int nextX;

	/** Largest scroll position; known once the last row has been laid out. */
	private int maxX = Integer.MAX_VALUE;

	/** Left edge of the first attached row, relative to this view (zero or less). */
	private int displayOffset = 0;

	/**
	 * Set by the observer so that the next layout builds the rows again.
	 */
	private boolean dataChanged = false;

	private Scroller scroller;

	private GestureDetector gesture;

	/**
	 * Rows taken off either side, passed back to getView as the view to reuse; poll gives null
	 * when it is empty, so the adapter then builds a new row.
	 */
	private LinkedList<View> removedViews = new LinkedList<View>();

	private Rect hit = new Rect();

	/**
	 * onChanged keeps the scroll position through dataChanged, while onInvalidated sends the list
	 * back to its start.
	 */
	private DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataChanged = true;
			invalidate();
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			reset();
			invalidate();
			requestLayout();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		scroller = new Scroller(context);
		gesture = new GestureDetector(context, gestureListener);
	}

	/**
	 * After this the next fill starts at adapter position 0 on the left edge, and maxX is unknown
	 * again.
	 */
	private void reset() {
		leftViewIndex = -1;
		rightViewIndex = 0;
		displayOffset = 0;
		currentX = 0;
		nextX = 0;
		maxX = Integer.MAX_VALUE;
		scroller.forceFinished(true);
		removeAllViewsInLayout();
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		reset();
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	/**
	 * Scrolls smoothly until the content's left end is x pixels out of view.
	 */
	public void scrollTo(int x) {
		// Only the animation is started here; onLayout reads the scroller's position on each pass.
		scroller.startScroll(nextX, 0, x - nextX, 0);
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (adapter == null) {
			return;
		}
		if (dataChanged) {
			// The rows are built again from the start, keeping the scroll position.
			int oldX = currentX;
			reset();
			nextX = oldX;
			dataChanged = false;
		}
		// Advances a running fling or scrollTo animation to its current position.
		if (scroller.computeScrollOffset()) {
			nextX = scroller.getCurrX();
		}
		// While maxX is still Integer.MAX_VALUE only this left bound can apply.
		if (nextX <= 0) {
			nextX = 0;
			scroller.forceFinished(true);
		}
		if (nextX >= maxX) {
			nextX = maxX;
			scroller.forceFinished(true);
		}
		// Negative when scrolling forward: with currentX 100 and nextX 130, dx is -30 and every
		// row moves 30 pixels left.
		int dx = currentX - nextX;
		removeNonVisibleItems(dx);
		fillList(dx);
		positionItems(dx);
		currentX = nextX;
		// Asking for layout again on the next message keeps the animation going until the scroller
		// finishes.
		if (!scroller.isFinished()) {
			post(new Runnable() {
				@Override
				public void run() {
					requestLayout();
				}
			});
		}
	}

	/**
	 * The row may be at most as wide as this view and, with the default params, is exactly as
	 * high.
	 */
	private void addAndMeasureChild(View child, int viewPos) {
		LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		}
		addViewInLayout(child, viewPos, params, true);
		child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST), 0,
				params.width), getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY),
				0, params.height));
	}

	/**
	 * Edges are read before the shift is applied, which is why the fill loops add dx.
	 */
	private void fillList(int dx) {
		int edge = 0;
		View child = getChildAt(getChildCount() - 1);
		if (child != null) {
			edge = child.getRight();
		}
		fillListRight(edge, dx);
		edge = 0;
		child = getChildAt(0);
		if (child != null) {
			edge = child.getLeft();
		}
		fillListLeft(edge, dx);
	}

	private void fillListRight(int rightEdge, int dx) {
		while (rightEdge + dx < getWidth() && rightViewIndex < adapter.getCount()) {
			View child = adapter.getView(rightViewIndex, removedViews.poll(), this);
			addAndMeasureChild(child, -1);
			rightEdge += child.getMeasuredWidth();
			if (rightViewIndex == adapter.getCount() - 1) {
				// Content position of the last row's right end minus the view width. With currentX
				// 0, a width of 300 and rows ending at 500, maxX is 200; content shorter than the
				// view gives 0.
				maxX = Math.max(0, currentX + rightEdge - getWidth());
			}
			rightViewIndex++;
		}
	}

	private void fillListLeft(int leftEdge, int dx) {
		while (leftEdge + dx > 0 && leftViewIndex >= 0) {
			View child = adapter.getView(leftViewIndex, removedViews.poll(), this);
			addAndMeasureChild(child, 0);
			leftEdge -= child.getMeasuredWidth();
			leftViewIndex--;
			// Moving displayOffset left by each new row keeps positionItems starting at the new
			// first row.
			displayOffset -= child.getMeasuredWidth();
		}
	}

	private void removeNonVisibleItems(int dx) {
		View child = getChildAt(0);
		while (child != null && child.getRight() + dx <= 0) {
			// The rows that stay keep their place because their start moves right by the removed
			// width.
			displayOffset += child.getMeasuredWidth();
			removedViews.offer(child);
			removeViewInLayout(child);
			leftViewIndex++;
			child = getChildAt(0);
		}
		child = getChildAt(getChildCount() - 1);
		while (child != null && child.getLeft() + dx >= getWidth()) {
			removedViews.offer(child);
			removeViewInLayout(child);
			rightViewIndex--;
			child = getChildAt(getChildCount() - 1);
		}
	}

	private void positionItems(int dx) {
		if (getChildCount() > 0) {
			// The shift for this pass is applied once, here, after rows were added or removed.
			displayOffset += dx;
			int left = displayOffset;
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				int width = child.getMeasuredWidth();
				child.layout(left, 0, left + width, child.getMeasuredHeight());
				left += width;
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = super.dispatchTouchEvent(ev);
		// The gesture detector sees every event, even one a child consumed, so the list scrolls
		// over clickable rows.
		handled |= gesture.onTouchEvent(ev);
		return handled;
	}

	private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onDown(MotionEvent e) {
			// Touching stops a fling; returning true lets the detector report the later scroll and
			// tap.
			scroller.forceFinished(true);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// The velocity is negated because a finger moving left, with negative velocity,
			// scrolls forward.
			scroller.fling(nextX, 0, (int) -velocityX, 0, 0, maxX, 0, 0);
			requestLayout();
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// distanceX is positive when the finger moves left, which moves the content forward.
			nextX += (int) distanceX;
			requestLayout();
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				child.getHitRect(hit);
				if (hit.contains((int) e.getX(), (int) e.getY())) {
					int position = leftViewIndex + 1 + i;
					performItemClick(child, position, adapter.getItemId(position));
					return true;
				}
			}
			return false;
		}
	};

}
