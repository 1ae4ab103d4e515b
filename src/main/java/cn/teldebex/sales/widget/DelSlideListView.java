package cn.teldebex.sales.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * A list whose rows slide left to show the actions (delete, edit) laid out past the row's right
 * edge: the row's content fills the list's width and the action views follow it at a fixed
 * width. A row slides only when OnDeleteListioner.isCandelete allows it. While a row is open, a
 * touch on its actions reaches them; any other touch closes it, calls onBack and is used up.
 */
public class DelSlideListView extends ListView {

	private OnDeleteListioner deleteListioner;

	private ListViewonSingleTapUpListenner singleTapUpListenner;

	private GestureDetector detector;

	private int touchSlop;

	private float downX;

	private float downY;

	/** The row being slid by the finger. */
	private View slidingView;

	/** How far the row slides: the width of its actions. */
	private int slideWidth;

	private boolean sliding = false;

	/** The row left open, or null. */
	private View openedView;

	/** True while the rest of a gesture that closed a row is being ignored. */
	private boolean swallow = false;

	public DelSlideListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (singleTapUpListenner != null) {
					singleTapUpListenner.onSingleTapUp();
				}
				return false;
			}
		});
	}

	public void setDeleteListioner(OnDeleteListioner deleteListioner) {
		this.deleteListioner = deleteListioner;
	}

	public void setSingleTapUpListenner(ListViewonSingleTapUpListenner singleTapUpListenner) {
		this.singleTapUpListenner = singleTapUpListenner;
	}

	/**
	 * Closes the open row at once; called when its item has been deleted.
	 */
	public void closeOpenedRow() {
		if (openedView != null) {
			openedView.scrollTo(0, 0);
			openedView = null;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
			sliding = false;
			swallow = false;
			if (openedView != null && !isOnActions(openedView, ev)) {
				openedView.scrollTo(0, 0);
				openedView = null;
				swallow = true;
				if (deleteListioner != null) {
					deleteListioner.onBack();
				}
			}
		}
		if (swallow) {
			return true;
		}
		detector.onTouchEvent(ev);
		if (sliding) {
			int offset = (int) Math.max(0, Math.min(slideWidth, downX - ev.getX()));
			if (action == MotionEvent.ACTION_MOVE) {
				slidingView.scrollTo(offset, 0);
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				// Past half the actions' width the row stays open, otherwise it goes back.
				if (offset > slideWidth / 2) {
					slidingView.scrollTo(slideWidth, 0);
					openedView = slidingView;
				} else {
					slidingView.scrollTo(0, 0);
				}
				sliding = false;
			}
			return true;
		}
		if (action == MotionEvent.ACTION_MOVE && openedView == null && startSlide(ev)) {
			// The rows and the list stop handling this gesture.
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.dispatchTouchEvent(cancel);
			cancel.recycle();
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Starts sliding the pressed row when the finger moves left more than it moves up or down.
	 */
	private boolean startSlide(MotionEvent ev) {
		float dx = ev.getX() - downX;
		float dy = ev.getY() - downY;
		if (dx > -touchSlop || Math.abs(dx) <= Math.abs(dy)) {
			return false;
		}
		int position = pointToPosition((int) downX, (int) downY);
		if (position == INVALID_POSITION
				|| (deleteListioner != null && !deleteListioner.isCandelete(position))) {
			return false;
		}
		View row = getChildAt(position - getFirstVisiblePosition());
		slideWidth = getSlideWidth(row);
		if (slideWidth <= 0) {
			return false;
		}
		slidingView = row;
		sliding = true;
		return true;
	}

	private int getSlideWidth(View row) {
		if (!(row instanceof ViewGroup) || ((ViewGroup) row).getChildCount() == 0) {
			return 0;
		}
		ViewGroup group = (ViewGroup) row;
		View last = group.getChildAt(group.getChildCount() - 1);
		return last.getRight() - row.getWidth();
	}

	private boolean isOnActions(View row, MotionEvent ev) {
		return ev.getY() >= row.getTop() && ev.getY() < row.getBottom()
				&& ev.getX() >= row.getRight() - slideWidth;
	}

}
