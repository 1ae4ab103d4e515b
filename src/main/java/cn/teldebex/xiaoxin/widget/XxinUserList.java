/*
 * A ListView whose header shows a user's profile (name, view and essay counts, avatar and cover
 * image) and whose footer offers tap-to-load-more. Touches are checked in dispatchTouchEvent
 * before normal handling. While the list sits at its top, pulling down pushes the profile block
 * down by a margin, and a long enough pull starts a refresh when the finger is released. Refresh
 * and load-more requests go out through OnTaskDoingListener. The caller must then call
 * refreshComplete or loadMoreComplete, since those clear the busy flags that block repeat
 * requests.
 */
package cn.teldebex.xiaoxin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.entity.SpaceInfoDTO;
import cn.teldebex.xiaoxin.manager.utils.Constants;

import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.tool.HttpUtils;

public class XxinUserList extends ListView {
    /**
     * Scaled pull, in pixels, that must be reached to arm a refresh. With SCROLL_RATIO at 0.15
     * this takes about 247 pixels of finger travel.
     */
    private static final int PULL_THRESHOLD = 37;
    /**
     * Fraction of finger travel applied to the pull. The profile block's top margin uses twice
     * this fraction.
     */
    private static final float SCROLL_RATIO = 0.15f;
    private static final int ANIM_DURATION = 300;

    private LayoutInflater inflater;

    private View headView;
    private OnTaskDoingListener mOnTaskListener;
    private View footerView;
    private ProgressBar pb;
    private ProgressBar loadingMore;
    private TextView moreText;
    private int bottom;
    /**
     * True from the start of a pull refresh until refreshComplete, so a second pull cannot start
     * another refresh meanwhile.
     */
    private boolean isRefreshing;
    /**
     * True from a footer tap until loadMoreComplete.
     */
    private boolean isLoadingMoreData;
    private Scroller mScroller;
    private boolean scrollerType;
    /**
     * Set during a move once the pull passes the threshold, and read on release.
     */
    private boolean isRefresh;
    private float startY;
    private int diff;
    private int left;
    private ImageView bgView;
    private int userInfoHeight;
    private LinearLayout rlUser;
    private TextView nameText;
    private TextView viewCountText;
    private TextView essayCountText;
    private CircleImageView avatarImage;

    private boolean enablePullTorefresh = true;

    private OnClickListener loadMoreClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps while a load is running do nothing, because the flag is cleared only by
            // loadMoreComplete.
            if (!isLoadingMoreData) {
                loadingMore.setVisibility(View.VISIBLE);
                moreText.setText(getContext().getString(R.string.loading));
                loadMoreData();
            }
            isLoadingMoreData = true;
        }
    };

    public XxinUserList(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = LayoutInflater.from(context);
        initHeaderView(context);
        initFooterView(context);
        mScroller = new Scroller(context);
        // No over-scroll effect is drawn. Pull feedback comes from the header margin instead.
        setOverScrollMode(View.OVER_SCROLL_NEVER);
        setSelectionFromTop(0, 0);
    }

    private void initFooterView(Context context) {
        footerView = inflater.inflate(R.layout.user_listview_footer, null);
        moreText = (TextView) footerView.findViewById(R.id.ask_for_more);
        loadingMore = (ProgressBar) footerView.findViewById(R.id.rectangleProgressBar);
        footerView.setOnClickListener(loadMoreClickListener);
        addFooterView(footerView);
    }

    /**
     * Builds the avatar URL from the HTTP host, the xiaoxun/ path and the user id, then hands it
     * with the role to BitmapManager to fill the header avatar.
     */
    public void loadUserFace(BitmapManager bitManager, HttpUtils httpUtils, String suid, String role) {
        bitManager.loadAvatarBitmap(getContext(), Constants.buildLoadAvatarUrl(httpUtils.getHost() + "xiaoxun/", suid), suid, role, avatarImage);
    }

    /**
     * When isDelete is true, the disk cache entry for this cover URL is cleared first so the load
     * fetches it again. The image is stored under the user id with a .png name.
     */
    public void loadBgView(BitmapManager bitManager, HttpUtils httpUtils, String suid, boolean isDelete) {
        if (isDelete) {
            bitManager.clearDiskCache(Constants.buildLoadBgViewUrl(httpUtils.getHost() + "xiaoxun/", suid));
        }
        bitManager.loadFrontCover(Constants.buildLoadBgViewUrl(httpUtils.getHost() + "xiaoxun/", suid), Constants.buildOriginPicturePath(),
                suid + ".png",
                bgView);
    }

    public void removeFooterView() {
        removeFooterView(footerView);
        invalidate();
    }

    private boolean first = true;

    private void initHeaderView(Context context) {
        headView = inflater.inflate(R.layout.user_listview_header, null,
                false);
        nameText = (TextView) headView.findViewById(R.id.name_text);
        rlUser = (LinearLayout) headView.findViewById(R.id.view_user_info);
        viewCountText = (TextView) headView.findViewById(R.id.viewCount_text);
        essayCountText = (TextView) headView.findViewById(R.id.essayCount_text);
        avatarImage = (CircleImageView) headView.findViewById(R.id.user_avatar);
        pb = (ProgressBar) headView.findViewById(R.id.progress);
        bgView = (ImageView) headView.findViewById(R.id.front_cover);
        addHeaderView(headView);
    }

    /**
     * Fills the header text from the DTO, and a null DTO leaves the current text as it is. Counts
     * become strings by concatenation with an empty string.
     */
    public void initHeaderContent(SpaceInfoDTO spaceInfo) {
        if (spaceInfo != null) {
        	getContext();
            nameText.setText(spaceInfo.getName());
            viewCountText.setText(spaceInfo.getViewCount() + "");
            essayCountText.setText(spaceInfo.getEssayCount() + "");

        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    public ImageView getBgView() {
        return bgView;
    }

    public boolean isEnablePullTorefresh() {
        return enablePullTorefresh;
    }

    public void setEnablePullTorefresh(boolean enablePullTorefresh) {
        this.enablePullTorefresh = enablePullTorefresh;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float y = ev.getY();
        int action = ev.getAction();
        // While the scroller is still running, the event goes to onTouchEvent and skips the pull
        // logic.
        if (!mScroller.isFinished())
            return super.onTouchEvent(ev);
        if (headView == null)
            return super.onTouchEvent(ev);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Records the profile block's position and the touch start, so that each move
                // measures the pull from here.
                left = rlUser.getLeft();
                bottom = rlUser.getBottom();
                userInfoHeight = rlUser.getHeight();
                startY = y;
                diff = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                // The pull acts only when the header is on screen and not scrolled above the
                // list's top.
                if (!headView.isShown())
                    break;
                if (headView.getTop() < 0)
                    break;
                diff = (int) (y - startY);
                // Example: with diff 250, 250 × 0.15 is 37.5, so currentHeight is bottom+37 and a
                // refresh is armed. A diff of 246 gives only bottom+36.
                int currentHeight = (int) (bottom + (diff * SCROLL_RATIO));
                if (currentHeight >= bottom + PULL_THRESHOLD) {
                    isRefresh = true;
                }
                scrollerType = false;
                // Upward moves stop here, after the arming check, so they never set a margin.
                if (diff <= 0)
                    break;
                // Push the user info block down while the header is pulled
                MarginLayoutParams params = (MarginLayoutParams) rlUser.getLayoutParams();
                // Example: a diff of 200 gives a 60 pixel top margin.
                int marginTop = (int) ((diff * SCROLL_RATIO) * 2);
                params.setMargins(0, marginTop, 0, 0);
                rlUser.setLayoutParams(params);
                break;
            case MotionEvent.ACTION_UP:
                // A release counts as a pull only beyond 10 pixels of travel. isRefresh is cleared
                // only once a refresh starts here.
                if (diff > 10) {
                    scrollerType = true;
                    if (isRefresh && !isRefreshing) {
                        isRefreshing = true;
                        if (enablePullTorefresh) {
                            refresh();
                        }
                        isRefresh = false;
                    }
                }
                // Every release snaps the profile block back to a zero margin.
                params = (MarginLayoutParams) rlUser.getLayoutParams();
                params.setMargins(0, 0, 0, 0);
                rlUser.setLayoutParams(params);
            case MotionEvent.ACTION_CANCEL:
                break;
            default:
                break;
        }
        // After the pull logic, the event goes on to normal ListView dispatch, so scrolling and
        // clicks still work.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Shows the header spinner and asks the listener to fetch fresh data.
     */
    private void refresh() {
        if (pb != null)
            pb.setVisibility(View.VISIBLE);
        if (mOnTaskListener != null)
            mOnTaskListener.refreshingData();
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            invalidate();
            if (mScroller.isFinished())
                return;
            if (scrollerType) {
            } else {
            }
        }
    }

    /**
     * The listener's owner must call this once refreshing ends, or later pulls will not refresh
     * again.
     */
    public void refreshComplete() {
        if (pb != null)
            pb.setVisibility(View.GONE);
        isRefreshing = false;
        moreText.setText(getContext().getString(R.string.click_loadmore));
    }

    /**
     * Ends a footer load so the next tap can request more, and restores the footer text.
     */
    public void loadMoreComplete() {
        isLoadingMoreData = false;
        loadingMore.setVisibility(View.GONE);
        moreText.setText(getContext().getString(R.string.click_loadmore));
    }

    public void setOnTaskListener(OnTaskDoingListener onTaskListener) {
        this.mOnTaskListener = onTaskListener;
    }

    private void loadMoreData() {
        loadingMore.setVisibility(View.VISIBLE);
        if (mOnTaskListener != null)
            mOnTaskListener.loadMoreData();
    }

    public interface OnTaskDoingListener {
        void refreshingData();

        void loadMoreData();
    }

}
