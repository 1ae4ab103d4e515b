package cn.teldebex.xiaoxin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.teldebex.xiaoxin.R;

/**
 * Holds a grid (its AdapterView child) and puts a hidden refresh header above it. Pulling down
 * while the grid is scrolled to its top shows the header; releasing it once it is fully shown
 * refreshes. A refresh, pulled or started by headerRefreshing, keeps the header shown and calls
 * OnHeaderRefreshListener; the caller ends it with onHeaderRefreshComplete.
 */
public class PullToRefreshGridView extends LinearLayout {

	private View headerView;

	private TextView tvState;

	private ProgressBar pbLoading;

	private int headerHeight;

	private AdapterView<?> adapterView;

	private OnHeaderRefreshListener onHeaderRefreshListener;

	private boolean refreshing = false;

	private int touchSlop;

	private int downY;

	private boolean pulling = false;

	public PullToRefreshGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		headerView = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header_view, this, false);
		tvState = (TextView) headerView.findViewById(R.id.pull_to_refresh_header_view_state);
		pbLoading = (ProgressBar) headerView.findViewById(R.id.pull_to_refresh_header_view_icon);
		// The header is not attached yet, so it is measured by hand to know how far to hide it.
		headerView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headerHeight = headerView.getMeasuredHeight();
		LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight);
		params.topMargin = -headerHeight;
		addView(headerView, 0, params);
		showState(R.string.pull_to_refresh, false);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof AdapterView) {
				adapterView = (AdapterView<?>) getChildAt(i);
				break;
			}
		}
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		this.onHeaderRefreshListener = listener;
	}

	/**
	 * Shows the header in the loading state and asks the listener to refresh.
	 */
	public void headerRefreshing() {
		refreshing = true;
		setHeaderTopMargin(0);
		showState(R.string.loading, true);
		if (onHeaderRefreshListener != null) {
			onHeaderRefreshListener.onHeaderRefresh(this);
		}
	}

	/**
	 * Hides the header again, so that a new pull can start.
	 */
	public void onHeaderRefreshComplete() {
		refreshing = false;
		setHeaderTopMargin(-headerHeight);
		showState(R.string.pull_to_refresh, false);
	}

	private void showState(int textId, boolean loading) {
		tvState.setText(textId);
		pbLoading.setVisibility(loading ? View.VISIBLE : View.GONE);
	}

	private void setHeaderTopMargin(int topMargin) {
		LayoutParams params = (LayoutParams) headerView.getLayoutParams();
		params.topMargin = topMargin;
		headerView.setLayoutParams(params);
	}

	private int getHeaderTopMargin() {
		return ((LayoutParams) headerView.getLayoutParams()).topMargin;
	}

	/**
	 * True when the grid shows its first row at its top edge, or has no rows.
	 */
	private boolean isGridAtTop() {
		if (adapterView == null) {
			return false;
		}
		View first = adapterView.getChildAt(0);
		return first == null
				|| (adapterView.getFirstVisiblePosition() == 0 && first.getTop() >= adapterView.getPaddingTop());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = (int) ev.getY();
			pulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!refreshing && (int) ev.getY() - downY > touchSlop && isGridAtTop()) {
				pulling = true;
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int distance = (int) ev.getY() - downY;
		if (!pulling) {
			// Reached when no row took the press, e.g. on an empty grid.
			if (ev.getAction() == MotionEvent.ACTION_MOVE && !refreshing && distance > touchSlop
					&& isGridAtTop()) {
				pulling = true;
			} else {
				return true;
			}
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// The header follows the finger at half speed.
			int topMargin = Math.max(-headerHeight, distance / 2 - headerHeight);
			setHeaderTopMargin(topMargin);
			showState(topMargin >= 0 ? R.string.release_to_refresh : R.string.pull_to_refresh, false);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			pulling = false;
			if (getHeaderTopMargin() >= 0) {
				headerRefreshing();
			} else {
				onHeaderRefreshComplete();
			}
			break;
		}
		return true;
	}

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshGridView view);
	}

}
