/*
 * Arranges every child except the last in one row with a fixed gap, and slides the last child, a
 * cursor, under whichever tab is tapped. onMeasure collects the tabs once, sizes the control,
 * gives the cursor the first tab's width and derives tabStep, the distance between neighbouring
 * tabs. onLayout positions the tabs and sets a click listener on each. A click records the tapped
 * index and notifies the listener. When the index differs from currIndex, it builds a translate
 * animation from the current tab's offset to the new one and posts it to the cursor. Offsets are
 * defined for tabs 0 to 3.
 */
package cn.dorrolor.foxui.menu.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * IWater校信主界面底部切换条自定义控件
 * @ClassName: XxinGallery 
 * @Description: IWater校信主界面底部切换条自定义控件
 *
 */
public class XxinGallery extends RelativeLayout {
	private int mElementCount = 0;// 元素个数
	private int mInterval = 10;// 默认间隔
	private int mWidth;
	private List<View> vSons;// 儿子元素的集合
	/**
	 * Set by a click just before cursorRunnable is posted, and played by playAnimation.
	 */
	private Animation anim;
	private View vCursor;// 标识元素
	private int tabStep;// 单个水平动画位移
	/**
	 * Offset of tab 0, where the cursor rests after layout.
	 */
	private int zero = 0;// 默认水平位移
	/**
	 * Tab the cursor sits under; only getCursorAnimation changes it.
	 */
	private int currIndex = 0;// 当前页卡编号
	private int selectedIndex = 0;// 选中的Item id
	private Runnable cursorRunnable = new Runnable() {
		@Override
		public void run() {
			playAnimation();
		}
	};
	
	public int getCurrIndex() {
		return currIndex;
	}

	/**
	 * 选择事件监听
	 */
	private OnItemSelectdListener onItemSelectdListener;
	
	public interface OnItemSelectdListener{
		public void onItemSelected(int itemId);
	}

	/**
	 *  播放动画
	 */
	private void playAnimation() {
		vCursor.startAnimation(anim);
	}
	
	
	/**
	 * The only constructor, with no attribute reading, so the gap stays at 10.
	 */
	public XxinGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// 收集组件中所有显示的儿子
		if (vSons == null) {
			vSons = new ArrayList<View>();
			// Skips the last child, which is the cursor.
			for (int i = 0; i < getChildCount() - 1; i++) {
				if (getChildAt(i).getVisibility() == View.VISIBLE)
					vSons.add(getChildAt(i));
			}
		}
		// 计算元素个数
		mElementCount = 0;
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
		mWidth = mWidth - mInterval + getPaddingLeft() + getPaddingRight();
		getLayoutParams().width = mWidth;
		// 计算游标应占的宽度
		vCursor = getChildAt(getChildCount() - 1);
		View firstView = vSons.get(0);
		LayoutParams p = (LayoutParams) vCursor.getLayoutParams();
		p.width = firstView.getMeasuredWidth();
		// Tab n is treated as n * tabStep from tab 0, which matches the layout when all tabs are
		// as wide as the first: width 80 and gap 10 give 90.
		tabStep = p.width + mInterval;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// 布置所有子元素
		for (int i = 0; i < mElementCount; i++) {
			View child = vSons.get(i);
			if (i == 0) {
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
		//动画事件监听
		for (int i = 0; i < mElementCount; i++) {
			final View child = vSons.get(i);
			// Listeners are set again on each layout, and each captures its own child so that
			// indexOf maps it back to its position.
			child.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					selectedIndex = vSons.indexOf(child);
					//触发监听事件
					if (onItemSelectdListener != null) {
						onItemSelectdListener.onItemSelected(selectedIndex);
					}
					if (currIndex != selectedIndex ) {
						//移动游标
						anim = getCursorAnimation(selectedIndex);
						// Posting runs playAnimation after the click handling, with anim already
						// built.
						post(cursorRunnable);
					}
				}
			});
		}
	}
	
	private Animation getCursorAnimation(int selectedIndex) {
		Log.d("xxin","selectedIndex "+selectedIndex);
		Log.d("xxin", "currIndex "+currIndex);
		Animation animation = null;
		// Offsets are measured from the cursor's laid-out spot under tab 0, with tab n at n * tabStep.
		// For tabStep = 110, two = 220.
		int two = tabStep * 2;
		int three = tabStep * 3;
		switch (selectedIndex) {
		// The from offset is where the cursor sits under currIndex, and the to offset is the
		// target tab: going from tab 3 to tab 1 with tabStep 90 moves from 270 to 90.
		case 0:
			if (currIndex == 1) {
				animation = new TranslateAnimation(tabStep, zero, 0, 0);
			} else if (currIndex == 2) {
				animation = new TranslateAnimation(two, zero, 0, 0);
			} else if (currIndex == 3) {
				animation = new TranslateAnimation(three, zero, 0, 0);
			}
			break;
		case 1:
			if (currIndex == 0) {
				animation = new TranslateAnimation(zero, tabStep, 0, 0);
			} else if (currIndex == 2) {
				animation = new TranslateAnimation(two, tabStep, 0, 0);
			} else if (currIndex == 3) {
				animation = new TranslateAnimation(three, tabStep, 0, 0);
			}
			break;
		case 2:
			if (currIndex == 0) {
				animation = new TranslateAnimation(zero, two, 0, 0);
			} else if (currIndex == 1) {
				animation = new TranslateAnimation(tabStep, two, 0, 0);
			} else if (currIndex == 3) {
				animation = new TranslateAnimation(three, two, 0, 0);
			}
			break;
		case 3:
			if (currIndex == 0) {
				animation = new TranslateAnimation(zero, three, 0, 0);
			} else if (currIndex == 1) {
				animation = new TranslateAnimation(tabStep, three, 0, 0);
			} else if (currIndex == 2) {
				animation = new TranslateAnimation(two, three, 0, 0);
			}
			break;
		}
		// Updated before returning, so the next click starts from this tab.
		currIndex = selectedIndex;
		animation.setFillAfter(true);// True:图片停在动画结束位置
		// Every slide takes a fixed 150 ms.
		animation.setDuration(150);
		return animation;
	}
	
	/**
	 * 设置选择事件监听
	 * @param onItemSelectdListener
	 */
	public void setOnItemSelectdListener(
			OnItemSelectdListener onItemSelectdListener) {
		this.onItemSelectdListener = onItemSelectdListener;
	}

}
