/*
 * Lays out every child except the last in one row with a fixed gap, and uses the last child as a
 * cursor that steps from item to item on a timer. onMeasure collects the row items once, sizes the
 * control to fit them and gives the cursor the first item's width. onLayout positions the items
 * and builds one animation per item that moves and rescales the cursor from that item to the next,
 * wrapping from the last item back to the first. Each animation's end advances selectedIndex,
 * posts cursorRunnable again after cursorTimeInterval and notifies the listener, so the steps keep
 * repeating.
 */
package cn.dorrolor.foxui.menu.gallery;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import cn.teldebex.xiaoxin.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Fox for Google Plus 
 * 带点下划线滚动图
 *
 */
public class UnderlineGallery extends RelativeLayout {
	public static final String TAG = "FoxUI-UnderlineGallery";
	private int mElementCount = 0;// 元素个数
	private int mInterval = 10;// 默认间隔
	private int mWidth;
	private List<View> vSons;// 儿子元素的集合
	private View vCursor;// 标识元素
	private int selectedIndex = 0;// 选中的Item id
	/**
	 * Milliseconds between the end of one step and the start of the next.
	 */
	private int cursorTimeInterval = 3000;// 时间间隔
	private int duration = 500;// 动画持续时间
	/**
	 * One set per item, indexed by the item the cursor leaves; the list is rebuilt on every
	 * layout.
	 */
	private List<AnimationSet> animCursors;
	private Runnable cursorRunnable = new Runnable() {
		@Override
		public void run() {
			playAnimation();
		}
	};
	/**
	 * Lets onLayout post the first step only once, even though layout can run many times.
	 */
	private boolean isFirst = true;
	
	/**
	 * 选择事件监听
	 */
	private OnItemSelectdListener onItemSelectdListener;
	
	public interface OnItemSelectdListener{
		public void onItemSelected(int itemId);
	}

	public UnderlineGallery(Context context) {
		// Skips init, so the field defaults for duration, gap and delay apply.
		super(context);
	}

	public UnderlineGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public UnderlineGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	/**
	 * 初始化，获取配置属性
	 * @param context
	 * @param attrs
	 */
	private void init(Context context,AttributeSet attrs){
    	TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FoxUI);
    	// The fallbacks here match the field defaults, so attributes that are missing change
    	// nothing.
    	duration = a.getInt(R.styleable.FoxUI_stepDuration, 500);
    	mInterval = a.getDimensionPixelSize(R.styleable.FoxUI_itemInterval, 10);
    	cursorTimeInterval = a.getInt(R.styleable.FoxUI_stepDelay, 3 * 1000);
        a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// 收集组件中所有显示的儿子
		if (vSons == null) {
			vSons = new ArrayList<View>();
			// Stops one short of the last child, which is the cursor and is kept out of vSons.
			for (int i = 0; i < getChildCount() - 1; i++) {
				if (getChildAt(i).getVisibility() == View.VISIBLE)
					vSons.add(getChildAt(i));
			}
		}
		// 计算元素个数
		mElementCount = 0;
		// Every measure pass resets the selection to the first item.
		selectedIndex = 0;// 默认第一个
		for (View v : vSons) {
			if (v.getVisibility() == View.VISIBLE) {
				mElementCount++;
			}
		}
		// 计算子元素总共应占的宽度
		mWidth = 0;
		for (int i = 0; i < mElementCount; i++) {
			View child = vSons.get(i);
			mWidth += child.getMeasuredWidth() + mInterval;
		}
		// Each item adds its width plus one gap, so the extra trailing gap is removed: items of
		// 100, 120 and 80 with gap 10 and no padding give 330 - 10 = 320.
		mWidth = mWidth - mInterval + getPaddingLeft() + getPaddingRight();
		getLayoutParams().width = mWidth;
		// 计算游标应占的宽度
		vCursor = getChildAt(getChildCount() - 1);
		// Needs at least one visible item before the cursor child.
		View firstView = vSons.get(0);
		LayoutParams p = (LayoutParams) vCursor.getLayoutParams();
		p.width = firstView.getMeasuredWidth();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// 布置所有子元素
		for (int i = 0; i < mElementCount; i++) {
			View child = vSons.get(i);
			if (i == 0) {
				// Each item is placed right after the previous item's right edge plus mInterval,
				// and all are aligned to the top padding.
				child.layout(getPaddingLeft(), getPaddingTop(),
						child.getMeasuredWidth() + getPaddingLeft(),
						child.getMeasuredHeight() + getPaddingTop());
			} else {
				View previous = vSons.get(i - 1);
				child.layout(previous.getRight() + mInterval, getPaddingTop(),
						previous.getRight() + mInterval
								+ child.getMeasuredWidth(),
						child.getMeasuredHeight() + getPaddingTop());
			}
		}
		// 更新游标动画
		animCursors = new ArrayList<AnimationSet>();
		for (int i = 0; i < mElementCount; i++) {
			final View child = vSons.get(i);
			AnimationSet animationSet = new AnimationSet(
					false);
			// X offsets are measured from the cursor's resting spot at the left padding, and the
			// last item targets 0, which sends the cursor back under the first item.
			int toX = 0;
			if (i == mElementCount - 1) {
				toX = 0;
			} else {
				// The next item starts one gap after this item's right edge: right edge 110, gap
				// 10 and padding 0 give toX 120.
				toX = child.getRight() + mInterval - getPaddingLeft();
			}
			TranslateAnimation translateAnimation = new TranslateAnimation(
					child.getLeft() - getPaddingLeft(), 
					toX, 0, 0);
			View v = null;
			if (i < mElementCount - 1) {
				v = vSons.get(i + 1);
			} else {
				v = vSons.get(0);
			}
			// Scales are relative to the cursor's base width (the first item), from this item's
			// width to the next item's, scaled from the cursor's left edge.
			float base = vSons.get(0).getMeasuredWidth();
			float from = child.getMeasuredWidth() / base;
			float f = v.getMeasuredWidth() / base;
			// The scale is added only when a width differs from the first item's: going from 100
			// to 120 with base 100 scales from 1.0 to 1.2.
			if (f != 1f || from != 1f) {
				ScaleAnimation scaleAnimation = new ScaleAnimation(from, f, 1, 1);
				animationSet.addAnimation(scaleAnimation);
			}
			animationSet.addAnimation(translateAnimation);
			animationSet.setDuration(duration);
			// Keeps the cursor at the end position, where the next set, which starts from that
			// item's spot, picks up.
			animationSet.setFillAfter(true);
			animationSet.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation arg0) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation arg0) {
					// Wraps around: with 3 items, index 2 advances to 0.
					selectedIndex = (selectedIndex + 1) % mElementCount;
					postDelayed(cursorRunnable, cursorTimeInterval);
					//触发监听事件
					if (onItemSelectdListener != null) {
						onItemSelectdListener.onItemSelected(selectedIndex);
					}
				}
			});
			animCursors.add(animationSet);
		}
		// The first cycle starts one delay after the first layout.
		if (isFirst) {
			postDelayed(cursorRunnable, cursorTimeInterval);
			isFirst = false;
		}
	}
	
	/**
	 * 设置选择事件监听
	 * @param onItemSelectdListener
	 */
	public void setOnItemSelectdListener(
			OnItemSelectdListener onItemSelectdListener) {
		this.onItemSelectdListener = onItemSelectdListener;
	}
	
	/**
	 *  播放动画
	 */
	private synchronized void playAnimation() {
		// selectedIndex has already been advanced by onAnimationEnd, so this moves the cursor from
		// the item it now sits under on to the next one.
		vCursor.startAnimation(animCursors.get(selectedIndex));
	}
	
	/**
	 * 启动动画
	 */
	public void startAnimation() {
		// Posts one more delayed step, independent of the one onLayout posts on first layout.
		postDelayed(cursorRunnable, cursorTimeInterval);
	}

}
