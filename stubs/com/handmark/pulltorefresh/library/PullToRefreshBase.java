// Replacement for Android-PullToRefresh's PullToRefreshBase (not served on Maven Central): a view that reports a pull past its start or end as a refresh.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * Dragging the content down while it shows its start (or up while it shows its end) opens a
 * loading strip at half the finger's distance. Released past PULL_THRESHOLD_DP, the strip stays
 * open and the listener is told; onRefreshComplete closes it. No pull is taken while a refresh
 * is open.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public enum Mode {
		PULL_FROM_START, PULL_FROM_END, BOTH
	}

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	/**
	 * Sets text on both loading strips.
	 */
	public class LoadingLayoutProxy {
		public void setLastUpdatedLabel(CharSequence label) {
			headerLayout.setLastUpdatedLabel(label);
			footerLayout.setLastUpdatedLabel(label);
		}
	}

	private static final float FRICTION = 2f;
	private static final int PULL_THRESHOLD_DP = 60;

	protected final T refreshableView;
	final LoadingLayout headerLayout;
	final LoadingLayout footerLayout;
	private final int touchSlop;
	private final int threshold;
	private Mode mode = Mode.PULL_FROM_START;
	private OnRefreshListener2<T> onRefreshListener;
	private boolean refreshing;
	private boolean dragging;
	private boolean pullingStart;
	private float initialY;
	private int pullDistance;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		threshold = (int) (PULL_THRESHOLD_DP * context.getResources().getDisplayMetrics().density);
		headerLayout = new LoadingLayout(context, "下拉刷新");
		footerLayout = new LoadingLayout(context, "上拉加载更多");
		refreshableView = createRefreshableView(context, attrs);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Builds the content view; the loading strips are placed by the subclass.
	 */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	protected abstract boolean isReadyForPullStart();

	protected abstract boolean isReadyForPullEnd();

	/**
	 * Called after the end strip has grown, so the subclass can keep it in sight.
	 */
	protected abstract void onFooterShown();

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		this.onRefreshListener = listener;
	}

	public LoadingLayoutProxy getLoadingLayoutProxy() {
		return new LoadingLayoutProxy();
	}

	public void onRefreshComplete() {
		refreshing = false;
		headerLayout.setState(LoadingLayout.STATE_PULL);
		headerLayout.setVisibleHeight(0);
		footerLayout.setState(LoadingLayout.STATE_PULL);
		footerLayout.setVisibleHeight(0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			initialY = event.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			checkStartOfDrag(event);
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			initialY = event.getY();
			dragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!dragging) {
				checkStartOfDrag(event);
			}
			if (dragging) {
				pullDistance = (int) (Math.abs(event.getY() - initialY) / FRICTION);
				LoadingLayout layout = pullingStart ? headerLayout : footerLayout;
				layout.setVisibleHeight(pullDistance);
				layout.setState(pullDistance >= threshold ? LoadingLayout.STATE_RELEASE
						: LoadingLayout.STATE_PULL);
				if (!pullingStart) {
					onFooterShown();
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				dragging = false;
				if (pullDistance >= threshold) {
					startRefresh();
				} else {
					onRefreshComplete();
				}
			}
			return true;
		}
		return false;
	}

	private void checkStartOfDrag(MotionEvent event) {
		if (refreshing || dragging) {
			return;
		}
		float dy = event.getY() - initialY;
		if (Math.abs(dy) <= touchSlop) {
			return;
		}
		if (dy > 0 && mode != Mode.PULL_FROM_END && isReadyForPullStart()) {
			dragging = true;
			pullingStart = true;
		} else if (dy < 0 && mode != Mode.PULL_FROM_START && isReadyForPullEnd()) {
			dragging = true;
			pullingStart = false;
		}
		pullDistance = 0;
	}

	private void startRefresh() {
		refreshing = true;
		LoadingLayout layout = pullingStart ? headerLayout : footerLayout;
		layout.setVisibleHeight(threshold);
		layout.setState(LoadingLayout.STATE_REFRESHING);
		if (onRefreshListener != null) {
			if (pullingStart) {
				onRefreshListener.onPullDownToRefresh(this);
			} else {
				onRefreshListener.onPullUpToRefresh(this);
			}
		}
	}
}
