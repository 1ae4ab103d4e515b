package cn.teldebex.xiaoxin.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import cn.teldebex.xiaoxin.R;

/**
 * A list whose rows are reordered by dragging. A drag starts when a row is pressed on its view
 * with id drag_handle; the row follows the finger and, when released over another row, the
 * DropListener gets the two positions. The listener changes the data; the list only reports.
 * A disabled list does not drag.
 */
public class DragSortListView extends ListView {

	private DropListener dropListener;

	/** The row being dragged, or null when no drag is going on. */
	private View dragView;

	private int dragFrom = INVALID_POSITION;

	/** Distance from the top of the dragged row to the finger. */
	private int touchOffset;

	/** Where the dragged row is drawn, following the finger. */
	private int floatTop;

	private Rect hit = new Rect();

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener dropListener) {
		this.dropListener = dropListener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && isEnabled() && startDrag(ev)) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragView == null) {
			if (ev.getAction() == MotionEvent.ACTION_DOWN && isEnabled() && startDrag(ev)) {
				return true;
			}
			return super.onTouchEvent(ev);
		}
		int y = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			floatTop = y - touchOffset;
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			int from = dragFrom;
			// The dragged row is shown again first, as pointToPosition skips hidden rows.
			stopDrag();
			int to = pointToPosition((int) ev.getX(), y);
			if (to == INVALID_POSITION) {
				// Released above or below the rows: the first or the last row is meant.
				to = y < 0 ? 0 : getCount() - 1;
			}
			if (dropListener != null) {
				dropListener.drop(from, to);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			stopDrag();
			break;
		}
		return true;
	}

	/**
	 * Starts a drag when the press is on the drag handle of a row.
	 */
	private boolean startDrag(MotionEvent ev) {
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		int position = pointToPosition(x, y);
		if (position == INVALID_POSITION) {
			return false;
		}
		View row = getChildAt(position - getFirstVisiblePosition());
		View handle = row.findViewById(R.id.drag_handle);
		if (handle == null) {
			return false;
		}
		handle.getDrawingRect(hit);
		offsetDescendantRectToMyCoords(handle, hit);
		if (!hit.contains(x, y)) {
			return false;
		}
		dragView = row;
		dragFrom = position;
		touchOffset = y - row.getTop();
		floatTop = row.getTop();
		row.setVisibility(View.INVISIBLE);
		invalidate();
		return true;
	}

	private void stopDrag() {
		if (dragView != null) {
			dragView.setVisibility(View.VISIBLE);
		}
		dragView = null;
		dragFrom = INVALID_POSITION;
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (dragView != null) {
			// The hidden row is drawn again where the finger is.
			canvas.save();
			canvas.translate(dragView.getLeft(), floatTop);
			dragView.draw(canvas);
			canvas.restore();
		}
	}

	/**
	 * Told the position a row was taken from and the position it was dropped on.
	 */
	public interface DropListener {
		void drop(int from, int to);
	}

}
