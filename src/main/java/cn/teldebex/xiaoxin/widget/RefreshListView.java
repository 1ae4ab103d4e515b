/*
 * A ListView with a pull-down refresh header and a footer that loads more rows by itself. Touch
 * moves in onTouchEvent drive the state field, and changeHeaderViewByState turns that state into
 * header padding, text and spinner visibility. Releasing past the threshold calls the listener's
 * refreshingData, and the header stays open until refreshingDataComplete. Scroll-state changes
 * notice when the footer is the last visible row and call loadMoreData once, until the
 * isLoadingMoreData flag is cleared. dispatchTouchEvent also feeds a gesture detector while an
 * attached MsgEditView asks for it, so a confirmed single tap can call its hideAttachView.
 */
package cn.teldebex.xiaoxin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.teldebex.xiaoxin.R;

import java.util.Date;

public class RefreshListView extends ListView implements AbsListView.OnScrollListener {

	public static final String TAG = "Xiaoxin-RefreshListView";

	/**
	 * Index of the first visible row, updated by onScroll. A pull can only begin while it is 0.
	 */
	private int firstItemIndex = 0;
	private boolean enable = true;
	// refresh ------------------------------------------start
	private LinearLayout headerView;
	private ImageView ivArraw;
	private ProgressBar ivLoading;
	private TextView tvLastUpdate;
	private TextView tvState;
	private LinearLayout llText;

	// refresh ------------------------------------------end

	// loading more ------------------------------------------start
	private View footerView;
	private ProgressBar ivCircleLoading;
	private TextView footerTextView;
	private Date lastUpdateDate;

	// loading more ------------------------------------------end
	private LayoutInflater inflater;
	private int currentScrollState;

	// ----------------------------------------------------------refresh
	// variable------------------------------start
	private static final int MAX_Y_OVERSCROLL_DISTANCE = 200;
	/**
	 * Pixel form of MAX_Y_OVERSCROLL_DISTANCE, computed in init by multiplying by the screen
	 * density; for example 200 at density 2.0 gives 400 px.
	 */
	private int maxOverScrollDIstance;
	/**
	 * True once a start Y has been taken for the current gesture. It is set on DOWN, or on the
	 * first MOVE while at the top, and cleared on UP or CANCEL.
	 */
	private boolean isRecored = false;
	/**
	 * Header states: CONTINU_TO_PULL while the drag is under headerContentHeight + 20 px,
	 * IN_POSITION once past it so that release refreshes, TASK_DOING while the listener works, and
	 * TASK_DONE for the hidden header.
	 */
	private static final int CONTINU_TO_PULL = 0;
	private static final int IN_POSITION = 1;
	private static final int TASK_DOING = 2;
	private static final int TASK_DONE = 3;
	/**
	 * Starts at 0, which is CONTINU_TO_PULL, so a first UP with no pull goes through the TASK_DONE
	 * branch and hides the header.
	 */
	private int state;
	private boolean isBack = false;
	private int startY;
	/**
	 * Measured header height; a top padding of minus this value keeps the header above the visible
	 * list.
	 */
	private int headerContentHeight;
	/**
	 * Top padding from the layout. The header uses it while refreshing, and isRefreshing compares
	 * against it.
	 */
	private int headerOriginalPaddingTop;
	// ----------------------------------------------------------refresh
	// variable------------------------------end

	// ------------------------------------------------------------Loading more
	// variable-----------------------------------start
	private boolean isLoadingMoreData = false;
	private boolean isScrollToEnd = false;
	/**
	 * When false, loadMoreData does not call the listener and overScrollBy narrows the over-scroll
	 * limit away from the top.
	 */
	private boolean isExistMoreData = true;
	// ------------------------------------------------------------Loading more
	// variable-----------------------------------end

	// ---------------------------------------------------------animation
	private RotateAnimation arrawAnimation;
	private RotateAnimation arrawReverseAnimation;

	// ---------------------------------------------------------animation

	private OnTaskDoingListener onTaskDoingListener;

	// ------------------------------------------------------------------constructors-------------------start
	public RefreshListView(Context context) {
		super(context);
		// init must run before any touch handling, because onTouchEvent and
		// changeHeaderViewByState read the views it sets up.
		init(context);
		registSingleTabEvent();

	}

	public RefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
		registSingleTabEvent();
	}

	public RefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
		registSingleTabEvent();
	}

	// ------------------------------------------------------------------constructors-------------------end

	// -----------------------------------------------------init------------start
	private void init(Context context) {
		inflater = LayoutInflater.from(context);
		// Inflated with no parent, so measureHeaderView falls back to FILL_PARENT width and
		// WRAP_CONTENT height.
		headerView = (LinearLayout) inflater.inflate(R.layout.pull_to_refresh_header_view, null);
		headerView.setBackgroundResource(R.color.chat_bg);
		initHeaderView();
		setFadingEdgeLength(0);
		// Read before the padding is changed below, so it keeps the layout's own value.
		headerOriginalPaddingTop = headerView.getPaddingTop();
		// The header is not attached yet, so it is measured by hand to get a height.
		measureHeaderView(headerView);
		headerContentHeight = headerView.getMeasuredHeight();
		// A negative top padding equal to the full height pushes the content out of view; for
		// example, a 60 px header gets -60.
		headerView.setPadding(0, headerContentHeight * -1, 0, 0);
		headerView.invalidate();

		footerView = inflater.inflate(R.layout.pull_to_refresh_footer_view, null);
		footerView.setBackgroundResource(R.color.chat_bg);
		initFooterView();
		this.addFooterView(footerView);

		// Added as not selectable, so the header row takes no click or selection.
		this.addHeaderView(headerView, null, false);
		// The list listens to its own scrolling to track firstItemIndex and to detect the footer.
		this.setOnScrollListener(this);

		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		float density = displayMetrics.density;
		maxOverScrollDIstance = (int) (MAX_Y_OVERSCROLL_DISTANCE * density);

	}

	private void initHeaderView() {
		tvState = (TextView) headerView.findViewById(R.id.pull_to_refresh_header_view_state);
		ivLoading = (ProgressBar) headerView.findViewById(R.id.pull_to_refresh_header_view_icon);
		ivLoading.setVisibility(View.VISIBLE);
	}

	private void initFooterView() {
		footerTextView = (TextView) footerView.findViewById(R.id.pull_to_refresh_footer_state);
		ivCircleLoading = (ProgressBar) footerView.findViewById(R.id.pull_to_refresh_footer_loading);
		ivCircleLoading.setVisibility(View.VISIBLE);
	}

	private void measureHeaderView(View child) {
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		if (lp == null) {
			lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// Measured against an empty parent: a fixed lp.width gives an EXACTLY spec, while
		// FILL_PARENT or WRAP_CONTENT gives an UNSPECIFIED one.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, lp.width);
		int lpHeight = lp.height;
		int childHeightSpec;
		// A fixed positive height is used exactly; otherwise the height is left open so the
		// content decides it.
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	// -----------------------------------------------------init------------end

	// -----------------------------------------------------scroll-listener-----------start
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		firstItemIndex = firstVisibleItem;
	}

	// 初始化状态
	private boolean interceptHorScroll = false;
	// x y计数器
	private float scrollX, scrollY;
	// x y坐标
	private float lastX, lastY;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Only after setHorizontalScroll(true). X and Y movement are summed from DOWN, and once
		// the X total is larger the event is left to the child. For example, moves of (10,3) and
		// then (6,5) give 16 against 8, so it returns false.
		if (interceptHorScroll) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				scrollX = scrollY = 0;
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				float curX = event.getX();
				float curY = event.getY();
				scrollX += Math.abs(curX - lastX);
				scrollY += Math.abs(curY - lastY);
				lastX = curX;
				lastY = curY;
				if (scrollX > scrollY) {
					// The superclass still sees the event so its own tracking stays in step, but
					// its answer is ignored.
					super.onInterceptTouchEvent(event);
					return false;
				}
				break;
			}
		}
		return super.onInterceptTouchEvent(event);
	}

	/**
	 * 开启后，横向滑动不被列表拦截
	 * 
	 * @param intercept
	 */
	public void setHorizontalScroll(boolean intercept) {
		interceptHorScroll = intercept;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		currentScrollState = scrollState;
		isScrollToEnd = false;
		try {
			// The footer's adapter position equal to the last visible position means the footer
			// row is on screen. Any exception counts as not at the end.
			if (view.getPositionForView(footerView) == view.getLastVisiblePosition()) {
				// 滚至底部
				isScrollToEnd = true;
			}
		} catch (Exception e) {
			isScrollToEnd = false;
		}
		// 判断当前view是否是在底部和当前页面状态，滑动到底部时将会自动加载数据
		if (isScrollToEnd && !isLoadingMoreData) {
			// Set before calling out, so later scroll-state changes do not request again until
			// loadMoreDataComplete, loadMoreErro or setLoadingMoreDataState(false) clears it.
			isLoadingMoreData = true;
			loadMoreData();
		}

	}

	// -----------------------------------------------------scroll-listener-----------end

	// -----------------------------------------------------touch-listener-----------start

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The start point is taken only while the list is at its top, and only once per
			// gesture.
			if (firstItemIndex == 0 && !isRecored) {
				startY = (int) ev.getY();
				// 标记当前已经分析Y坐标起始点，在后面收到MotionEvent#ACTION_MOVE事件时判断下拉距离
				isRecored = true;
			}
			break;
		// On release, a pull short of the threshold hides the header, a pull past it starts a
		// refresh, and a running or finished task is left as it is.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// 判断当前状态，如果该任务未完成，则不需要设置状态位
			if (state == TASK_DOING || state == TASK_DONE) {
				// doing nothing
			} else if (state == CONTINU_TO_PULL) {
				state = TASK_DONE;
				changeHeaderViewByState();
			}
			// 判断当前状态是否是释放立即刷新状态
			else if (state == IN_POSITION) {
				// 将任务设置为正在执行状态
				state = TASK_DOING;
				// 刷新列表头
				changeHeaderViewByState();
				// 正式执行刷新数据操作
				refreshingData();
			}
			// begin to next round,0°
			isBack = false;
			// Cleared so the next gesture takes a fresh start Y.
			isRecored = false;
			break;
		case MotionEvent.ACTION_MOVE:
			int tempY = (int) ev.getY();
			// Covers a drag that began lower in the list and reached the top during the gesture;
			// its start Y is the first move seen at the top.
			if (firstItemIndex == 0 && !isRecored) {
				isRecored = true;
				startY = tempY;
			}

			// While a refresh runs, moves leave the header alone.
			if (isRecored && state != TASK_DOING) {
				if (state == IN_POSITION) {// 如果是超过headerViewHeight高度则进入_in_position状态
					// With a 60 px header the threshold is 80. A drag of 1 to 79 falls back to
					// CONTINU_TO_PULL, 0 or upward goes to TASK_DONE, and 80 or more stays
					// IN_POSITION.
					if ((tempY - startY) < (headerContentHeight + 20) && (tempY - startY) > 0) {

						state = CONTINU_TO_PULL;
						changeHeaderViewByState();
					} else if (tempY - startY <= 0) {
						state = TASK_DONE;
						changeHeaderViewByState();
					}
				} else if (state == CONTINU_TO_PULL) {
					if ((tempY - startY) >= (headerContentHeight + 20)) {
						// 这里对按下的位置可能出现firstItemIndex相同偏移量不断放大做处理
						state = IN_POSITION;
						// 设置为true，这样将背景和字体偏移固定到确定位置
						isBack = true;
						changeHeaderViewByState();
					} else if (tempY - startY <= 0) {
						state = TASK_DONE;
						changeHeaderViewByState();
					}

				} else if (state == TASK_DONE) {
					// A hidden header becomes a pull again as soon as the finger moves below the
					// start point.
					if (tempY - startY > 0) {
						state = CONTINU_TO_PULL;
						changeHeaderViewByState();
					}
				}

				// 通知到RefreshListView设置setTopPadding()
				if (state == CONTINU_TO_PULL) {
					// Padding follows the finger from -headerContentHeight; for example, a 60 px
					// header dragged 40 px gets -20 and is still partly hidden.
					headerView.setPadding(0, tempY - startY - headerContentHeight, 0, 0);
					headerView.invalidate();
				} else if (state == IN_POSITION) {
					// 启用变像素，这样会有点拉起来的感觉
					headerView.setPadding(0, (tempY - startY - headerOriginalPaddingTop) / 10, 0, 0);
					// Past the threshold the padding grows by a tenth of the drag; a 100 px drag
					// with an original top padding of 0 gives 10.
					headerView.invalidate();

				}
			}

			break;
		}
		// Every event still reaches the superclass, so scrolling and clicks keep working during a
		// pull.
		return super.onTouchEvent(ev);
	}

	// -----------------------------------------------------touch-listener-----------end

	/**
	 * 停止loading动画
	 */
	private void stopRefreshAnimation() {
		ivLoading.setVisibility(View.GONE);
	}

	/**
	 * 当数据正在刷新时执行loading动画
	 */
	private void startRefreshAnimation() {
		ivLoading.setVisibility(View.VISIBLE);
	}

	/**
	 * 根据当前状态确定header View视觉显示
	 */
	private void changeHeaderViewByState() {
		ivLoading.setVisibility(View.VISIBLE);
		// Makes the header visible first, which undoes hideHeaderView before the state-specific
		// padding and text are applied.
		headerView.setVisibility(View.VISIBLE);
		switch (state) {
		case CONTINU_TO_PULL:
			stopRefreshAnimation();
			tvState.setText(getResources().getString(R.string.pull_to_refresh));
			if (isBack) {
				isBack = false;
			}
			break;
		case IN_POSITION:
			stopRefreshAnimation();
			tvState.setText(getResources().getString(R.string.release_to_refresh));
			break;
		case TASK_DOING:
			// 拉到冻结状态时固定pagging_top值
			headerView.setPadding(headerView.getPaddingLeft(), headerOriginalPaddingTop,
					headerView.getPaddingRight(), headerView.getPaddingBottom());
			headerView.invalidate();

			tvState.setText(getResources().getString(R.string.loading));
			startRefreshAnimation();
			break;
		case TASK_DONE:
			// Hides the header again with the same negative padding init uses.
			headerView.setPadding(headerView.getPaddingLeft(), headerContentHeight * -1, headerView.getPaddingRight(),
					headerView.getPaddingBottom());
			headerView.invalidate();
			tvState.setText(getResources().getString(R.string.pull_to_refresh));
			stopRefreshAnimation();
			break;
		default:
			break;
		}
		refreshLastUpdateDate();
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
			int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		// The platform's over-scroll limit is kept at the top or while more data may exist.
		// Otherwise the vertical limit becomes maxOverScrollDIstance.
		if (firstItemIndex == 0 || isExistMoreData) {
			return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX,
					maxOverScrollY, isTouchEvent);
		} else {
			return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX,
					maxOverScrollDIstance, isTouchEvent);
		}
	}

	// -----------------------------------------------------loading data----------start
	private void refreshingData() {
		// Only the listener starts the work; the header stays in TASK_DOING until
		// refreshingDataComplete is called.
		if (onTaskDoingListener != null) {
			onTaskDoingListener.refreshingData(RefreshListView.this);
		}
	}

	public void refreshingDataComplete() {
		// Goes through the TASK_DONE branch, which restores the negative padding that isRefreshing
		// compares against.
		state = TASK_DONE;
		changeHeaderViewByState();
		lastUpdateDate = new Date(); // 刷新完成后需要手动执行这行语句
		refreshLastUpdateDate();

	}

	// 标识当前刷新时间
	private void refreshLastUpdateDate() {
	}

	private void loadMoreData() {
		// With no more data or no listener, nothing is requested.
		if (isExistMoreData && onTaskDoingListener != null) {
			onTaskDoingListener.loadMoreData(RefreshListView.this);
		}
	}

	public void loadMoreDataComplete() {
		isLoadingMoreData = false;
		// Re-adds the footer only when no footer is present, for example after
		// noMoreDataToBeLoaded or removeFooterView.
		if (this.getFooterViewsCount() <= 0) {
			this.addFooterView(footerView);
		}
		// The spinner stays hidden and the text empty until showLoadingFooterView or loadMoreErro
		// changes them.
		ivCircleLoading.setVisibility(View.GONE);
		footerTextView.setText("");
	}

	public void setLoadingMoreDataState(boolean LoadingMoreDataState) {
		isLoadingMoreData = LoadingMoreDataState;
	}

	public void noMoreDataToBeLoaded() {
		// Clearing the flag also stops loadMoreData from calling the listener and changes the
		// limit used by overScrollBy.
		isExistMoreData = false;
		removeFooterView(footerView);
		invalidate();
	}

	public void removeFooterView() {
		removeFooterView(footerView);
		invalidate();
	}

	public void setOnTaskDoingListener(OnTaskDoingListener onTaskDoingListener) {
		this.onTaskDoingListener = onTaskDoingListener;
	}

	/**
	 * refreshingData is called on release past the pull threshold, and loadMoreData when the
	 * footer becomes the last visible row. Each receives this list so the host can report
	 * completion on it.
	 */
	public interface OnTaskDoingListener {
		public void refreshingData(RefreshListView refreshListView);

		public void loadMoreData(RefreshListView refreshListView);
	}

	// -----------------------------------------------------loading data----------end
	public void setExistMoreData(boolean isExistMoreData) {
		// Does not add the footer back; addFooterView or loadMoreDataComplete does that.
		this.isExistMoreData = isExistMoreData;
	}

	public void showHeaderView() {
		// Shows the header in its refreshing form at the original padding without calling the
		// listener.
		if (headerView != null) {
			state = TASK_DOING;
			changeHeaderViewByState();
		}
	}

	public void hideHeaderView() {
		// Only visibility changes; state and padding stay, so the next changeHeaderViewByState
		// call shows the header again.
		if (headerView != null && headerView.getVisibility() != View.GONE) {
			headerView.setVisibility(View.GONE);
		}
	}

	public void startLoadingAnimation() {
		// 刷新状态下headerView的paddingTop被固定为headerOriginalPaddingTop，以此判断是否正在拖拽刷新
		if (headerView != null && headerView.getPaddingTop() == headerOriginalPaddingTop && state == TASK_DOING) {
			startRefreshAnimation();
		}
	}

	public boolean isRefreshing() {
		// Unlike startLoadingAnimation, this ignores the state field and looks only at the
		// padding.
		return headerView != null && headerView.getPaddingTop() == headerOriginalPaddingTop;
	}

	private void registSingleTabEvent() {
		// A confirmed single tap calls mev.hideAttachView unless setHasOnClick(true) came first.
		// The flag is reset after every confirmed tap.
		detector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(final MotionEvent e) {
				if (!hasOnClick) {
					mev.hideAttachView();
				}
				hasOnClick = false;
				return true;
			}
		});
	}

	private GestureDetector detector;

	public void attachMsgEditView(MsgEditView mev) {
		this.mev = mev;
	}

	/**
	 * 点击一次聊天列表就隐藏发送表情列表
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The list handles the event first. While mev asks for hiding, the event also reaches the
		// detector and is reported as handled, whatever the list returned.
		boolean isUserHandle = super.dispatchTouchEvent(ev);
		if (mev != null && mev.isNeedHideAttachView()) {
			detector.onTouchEvent(ev);
			return true;
		}
		return isUserHandle;
	}

	/**
	 * 是否点击了Item
	 */
	private boolean hasOnClick;

	private MsgEditView mev;

	public void setHasOnClick(boolean yesOrNo) {
		// Set true from an item click so the next confirmed tap does not call hideAttachView.
		hasOnClick = yesOrNo;
	}

	public void addFooterView() {
		// Adds the footer only when the list has no footers, so repeated calls do not stack it.
		if (this.getFooterViewsCount() <= 0) {
			this.addFooterView(footerView);
		}
	}

	public void loadMoreErro() {
		// Shows the failure text and clears the loading flag, so the next scroll to the footer
		// asks again.
		ivCircleLoading.setVisibility(View.GONE);
		footerTextView.setText(R.string.view_tweet_publish_load_fail);
		setLoadingMoreDataState(false);
	}

	public void showLoadingFooterView() {
		ivCircleLoading.setVisibility(View.VISIBLE);
		footerTextView.setText(R.string.pull_to_refresh_state_loading_more);
	}

}
