/*
 * Builds a radial pop-out menu: one PathHomeMenu child acts as the toggle button, and the shown
 * PathSonMenu children are placed on an arc around it and animated in and out. On the first
 * layout, onLayout finds the home menu and the sons, sets each son's side flags and calls
 * caculateSonMenuMargins, which turns radius, startAngle and expandMode into per-son x/y distances
 * and layout margins and then hides the sons. Clicks on the home menu call toggle, which switches
 * between showSonMenus and hideSonMenus, flips isExpand and rotates the plus icon. Clicks on the
 * home menu and on the sons are reported through OnItemClickListener with the current isExpand
 * state.
 */
package cn.dorrolor.foxui.menu.path;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.dorrolor.foxui.menu.path.anim.ZoomAnimation;
import cn.teldebex.xiaoxin.R;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.tool.MathUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * PathMenu是类似PATHAPP的菜单
 */
public class PathMenu extends RelativeLayout {
	public static final String TAG = "FoxUI-PathMenu";

	/**
	 * Side constants: only ABOVE/BELOW are compared with sonMenuPositionY and only LEFT/RIGHT with
	 * sonMenuPositionX.
	 */
	public static final int ALIGN_ABOVE_HOME_MENU = 0;
	public static final int ALIGN_BELOW_HOME_MENU = 1;
	public static final int ALIGN_LEFT_OF_HOME_MENU = 2;
	public static final int ALIGN_RIGHT_OF_HOME_MENU = 3;
	public static final int EXPAND_AS_SECTOR = 0;// 将子菜单展开为扇形
	public static final int EXPAND_AS_SEMI_CIRCLE = 1;// 将子菜单展开为半圆
	/**
	 * Cleared once the first layout has computed the margins; nothing in this class sets it back
	 * to true, so every later onLayout skips the child scan.
	 */
	private boolean isFlush = true;// 是否需要刷新子菜单的外边距
	/**
	 * Replaced in init by the menuRadius attribute, which falls back to 150 px, so 250 applies
	 * only with the one-argument constructor, which does not call init.
	 */
	private int radius = 250;// PathSonMenu与HomeMenu之间的距离
	/**
	 * Held in radians; both setStartAngle and init convert from degrees.
	 */
	private double startAngle;// 开始角度
	private int sonMenuCount;// 子菜单个数
	private int homeMenuWidth;// 主菜单的宽度
	private int homeMenuHeight;// 主菜单的高度
	private List<PathSonMenu> sonMenus = new ArrayList<PathSonMenu>();// 子菜单列表
	private PathSonMenuProxy sonMenuProxy;
	private int sonMenuPositionX = PathMenu.ALIGN_LEFT_OF_HOME_MENU;// 默认子菜单出现在用户主菜单左侧
	private int sonMenuPositionY = PathMenu.ALIGN_ABOVE_HOME_MENU;// 默认子菜单出现在用户主菜单上方

	private PathHomeMenu pathHomeMenu;// 主菜单
	private int duration;// 显示或隐藏子菜单的动画时间
	/**
	 * Subtracted from every son's top margin after its position is computed, which lifts the whole
	 * arc by this many pixels.
	 */
	private int heightOffset;// 偏移量

	private boolean isExpand = false;// 是否已展开
	private int expandMode = EXPAND_AS_SECTOR;// 展开方式

	private OnItemClickListener onItemClickListener;

	private ImageView menuPlus;

	public PathMenu(Context context) {
		super(context);
	}

	public PathMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public PathMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	/**
	 * 
	 * 设置子菜单与homeMenu中心点连线同水平线的夹角,如果expandMode是{@link #EXPAND_AS_SECTOR}
	 * ,则需要是锐角
	 * 
	 * @param startAngleDegree
	 *            角度
	 */
	public void setStartAngle(int startAngleDegree) {
		// The new angle is only read by caculateSonMenuMargins, which runs while isFlush is true.
		this.startAngle = MathUtils.degree2Radians(startAngleDegree);
		this.requestLayout();
	}

	/**
	 * 
	 * 方法：初始化配置参数
	 * 
	 * @param context
	 * @param attrs
	 */
	private void init(Context context, AttributeSet attrs) {
		// Reads the FoxUI attributes; each fallback applies when the attribute is absent: radius
		// 150 px, angle 0, semicircle mode, 300 ms animation, 20 px offset.
		TypedArray array = context.obtainStyledAttributes(attrs,
				R.styleable.FoxUI);
		radius = array.getDimensionPixelSize(R.styleable.FoxUI_menuRadius, 150);
		int startAngleDegree = array.getDimensionPixelSize(R.styleable.FoxUI_startAngle, 0);
		this.startAngle = MathUtils.degree2Radians(startAngleDegree);
		expandMode = array.getInt(R.styleable.FoxUI_expandMode, EXPAND_AS_SEMI_CIRCLE);
		duration = array.getInt(R.styleable.FoxUI_menuDuration, 300);
		heightOffset = array.getDimensionPixelSize(R.styleable.FoxUI_heightOffset, 20);
		// Returns the TypedArray to the framework; the values read above are already copied into
		// fields.
		array.recycle();

	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		measure(View.MeasureSpec.AT_MOST, View.MeasureSpec.AT_MOST);

		// 只在需要刷新时初始化主菜单和子菜单
		if (isFlush) {
			// Walks every child once: the PathHomeMenu is remembered with its size and plus icon,
			// and each son that is shown is collected in child order.
			for (int i = 0; i < getChildCount(); i++) {
				View v = this.getChildAt(i);
				if (v instanceof PathHomeMenu) {
					this.pathHomeMenu = (PathHomeMenu) v;
					homeMenuWidth = pathHomeMenu.getWidth();
					homeMenuHeight = pathHomeMenu.getHeight();

					menuPlus = (ImageView) pathHomeMenu
							.findViewById(cn.teldebex.mjju.R.id.view_main_menu_plus);
				} else if (v instanceof PathSonMenu) {
					// Only sons that are shown join the arc, so a son hidden in the layout takes
					// no slot in the angle spacing.
					if (v.isShown()) {
						// 初始化子菜单
						PathSonMenu sonMenu = (PathSonMenu) v;
						sonMenus.add(sonMenu);
						// The child index i, not the son's slot in sonMenus, picks the default
						// icon and text, so the index counts the home menu and any other children
						// before the son.
						sonMenuProxy = new PathSonMenuProxy(sonMenu);
						sonMenuProxy.setDefaultImage(i);
					}
				}
			}
			// Needs a PathHomeMenu child, because pathHomeMenu is dereferenced right after the
			// scan; bringToFront draws it over the sons that fly out from it.
			pathHomeMenu.setClickable(true);
			pathHomeMenu.bringToFront();
			pathHomeMenu.setOnClickListener(homeMenuOnClickListener);

			sonMenuCount = sonMenus.size();
			// Integer half: with 5 sons halfCount is 2, so slots 0 and 1 go left, slot 2 straight
			// up or down, and slots 3 and 4 go right.
			int halfCount = sonMenuCount / 2;

			for (int i = 0; i < sonMenuCount; i++) {
				PathSonMenu son = sonMenus.get(i);
				// 设置子菜单位置
				if (this.expandMode == EXPAND_AS_SEMI_CIRCLE) {
					// Semicircle mode splits the sons at halfCount, so any sonMenuPositionX is
					// ignored; with an even count, for example 4, slot 2 gets the centre flags but
					// its height still comes from the sine.
					if (i > halfCount
							&& this.sonMenuPositionY == ALIGN_ABOVE_HOME_MENU) {
						// 在homeMenu右上方
						son.setLeftOfHomeMenu(false).setAboveOfHomeMenu(true);
					} else if (i < halfCount
							&& this.sonMenuPositionY == ALIGN_ABOVE_HOME_MENU) {
						// 在homeMenu左上方
						son.setLeftOfHomeMenu(true).setAboveOfHomeMenu(true);
					} else if (i == halfCount
							&& this.sonMenuPositionY == ALIGN_ABOVE_HOME_MENU) {
						// 在homeMenu的正上方
						son.setLeftOfHomeMenu(false).setAboveOfHomeMenu(true);
					} else if (i > halfCount
							&& this.sonMenuPositionY == ALIGN_BELOW_HOME_MENU) {
						// 在homeMenu右下方
						son.setLeftOfHomeMenu(false).setAboveOfHomeMenu(false);
					} else if (i < halfCount
							&& this.sonMenuPositionY == ALIGN_BELOW_HOME_MENU) {
						// 在homeMenu左下方
						son.setLeftOfHomeMenu(true).setAboveOfHomeMenu(false);
					} else if (i == halfCount
							&& this.sonMenuPositionY == ALIGN_BELOW_HOME_MENU) {
						// 在homeMenu的正下方
						son.setLeftOfHomeMenu(false).setAboveOfHomeMenu(false);
					}
				} else if (this.expandMode == EXPAND_AS_SECTOR) {
					// Sector mode puts every son on the same quadrant, chosen by sonMenuPositionY
					// and sonMenuPositionX.
					if (this.sonMenuPositionY == ALIGN_ABOVE_HOME_MENU) {
						son.setAboveOfHomeMenu(true);
					} else if (this.sonMenuPositionY == ALIGN_BELOW_HOME_MENU) {
						// 在homeMenu下方
						son.setAboveOfHomeMenu(false);
					}
					if (this.sonMenuPositionX == ALIGN_LEFT_OF_HOME_MENU) {
						son.setLeftOfHomeMenu(true);
					} else if (this.sonMenuPositionX == ALIGN_RIGHT_OF_HOME_MENU) {
						son.setLeftOfHomeMenu(false);
					}
				}// endif 展开方式的确定
			}

			// Must run after the loop above, since the margin switch reads the isLeftOfHomeMenu
			// flag set there.
			caculateSonMenuMargins();
			// 已经完成计算子菜单的外边距,下次无需刷新页面
			isFlush = false;
		}
	}

	/**
	 * 方法：计算子菜单的外边距
	 */
	private void caculateSonMenuMargins() {
		// With no collected sons nothing is computed, yet isFlush is still cleared by the caller.
		if (!CollectionUtils.isEmpty(sonMenus)) {
			double totalAngle = 0.0;
			// 计算总夹角
			if (this.expandMode == EXPAND_AS_SECTOR) {
				// 扇形角度:为90度-2*起始角度
				totalAngle = Math.PI / 2 - 2 * (startAngle);
			} else if (this.expandMode == EXPAND_AS_SEMI_CIRCLE) {
				// 半圆角度:为180度-2*起始角度
				totalAngle = Math.PI - 2 * (startAngle);
			}

			// 计算平均夹角，只有一个子菜单时放在夹角的正中
			double avgAngle = sonMenuCount > 1 ? totalAngle / (sonMenuCount - 1) : 0;
			double angle = 0;
			for (int i = 0; i < sonMenuCount; i++) {
				// A lone son takes the middle of the span, for example pi/4 in a sector from 0.
				angle = sonMenuCount > 1 ? i * (avgAngle) + startAngle : startAngle + totalAngle / 2;
				PathSonMenu son = sonMenus.get(i);
				// abs keeps only the distance because the side comes from the flags: with radius
				// 150 the semicircle's last son at pi has cos -1, so its length of 150 goes to the
				// right.
				int length = (int) (Math.cos(angle) * radius);// x轴的距离
				length = Math.abs(length);
				int height;
				// The middle son of an odd semicircle is forced to the full radius, so it sits
				// straight above or below; sin(pi/2) times the radius would give the same value.
				if (sonMenuCount % 2 != 0 && i == sonMenuCount / 2
						&& this.expandMode == EXPAND_AS_SEMI_CIRCLE) {
					// 在homeMenu的正上方或者正下方
					height = radius;
				} else {
					height = (int) (Math.sin(angle) * radius);// y轴的距离
					height = Math.abs(height);
				}
				son.setxLengthToHomeMenu(length).setyLengthToHomeMenu(height);
				// Sons start hidden and only appear through the ZoomAnimation in showSonMenus.
				son.setVisibility(View.GONE);
				// 设置监听器
				son.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The son first plays the scale_disapear animation, and the listener is
						// called only when it ends, with the expand state at that time.
						Animation scale = AnimationUtils.loadAnimation(
								getContext(), cn.teldebex.mjju.R.anim.scale_disapear);
						scale.setAnimationListener(new Animation.AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								if (onItemClickListener != null) {
									onItemClickListener.onItemClick(son,
											isExpand);
								}
							}
						});
						scale.setFillAfter(false);

						son.startAnimation(scale);
					}
				});
				RelativeLayout.LayoutParams params = (LayoutParams) son
						.getLayoutParams();
				// A son without layout params gets fresh wrap-content params; these are not
				// attached to the son.
				if (params == null) {
					// 设置参数
					params = new LayoutParams(LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
				}
				// Measured so the margins below can centre the son on its point: home left 500,
				// width 100, son width 60 and length 150 on the left give 500 - 150 + 50 - 30 =
				// 370, putting its centre at 400, 150 px left of the home centre.
				son.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				// Any sonMenuPositionY other than ABOVE or BELOW leaves the margins unchanged
				// apart from heightOffset.
				switch (sonMenuPositionY) {
				case ALIGN_ABOVE_HOME_MENU:
					if (son.isLeftOfHomeMenu()) {
						// 该son menu在homeMenu左边
						params.leftMargin = (pathHomeMenu.getLeft() - length
								+ homeMenuWidth / 2 - son.getMeasuredWidth() / 2);
						params.topMargin = (pathHomeMenu.getTop() - height
								+ homeMenuHeight / 2 - son.getMeasuredHeight() / 2);
					} else {
						// 该son menu在homeMenu右边
						params.leftMargin = pathHomeMenu.getLeft() + length
								+ homeMenuWidth / 2 - son.getMeasuredWidth() / 2;
						params.topMargin = pathHomeMenu.getTop() - height
								+ homeMenuHeight / 2
								- son.getMeasuredHeight() / 2;
					}
					break;
				case ALIGN_BELOW_HOME_MENU:
					if (son.isLeftOfHomeMenu()) {
						// 该son menu在homeMenu左边
						params.leftMargin = pathHomeMenu.getLeft() - length
								+ homeMenuWidth / 2 - son.getMeasuredWidth() / 2;
						params.topMargin = pathHomeMenu.getTop() + height
								+ homeMenuHeight / 2
								- son.getMeasuredHeight() / 2;
					} else {
						// 该son menu在homeMenu右边
						params.leftMargin = pathHomeMenu.getLeft() + length
								+ homeMenuWidth / 2 - son.getMeasuredWidth() / 2;
						params.topMargin = pathHomeMenu.getTop() + height
								+ homeMenuHeight / 2
								- son.getMeasuredHeight() / 2;
					}
					break;
				}
				params.topMargin -= (heightOffset);
			}
		}
	}

	/**
	 * 
	 * 方法：显示所有子菜单
	 * 
	 */
	public void showSonMenus() {
		// Each son gets its own SHOW ZoomAnimation from the home menu; its label is hidden while
		// the animation runs and shown again when it ends.
		if (!CollectionUtils.isEmpty(sonMenus)) {
			for (final PathSonMenu menu : sonMenus) {
				Animation animation = new ZoomAnimation(
						ZoomAnimation.Direction.SHOW, duration, menu,
						pathHomeMenu);
				menu.startAnimation(animation);
				animation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(
							android.view.animation.Animation animation) {
						menu.onAnimationStart(animation);
					}

					@Override
					public void onAnimationRepeat(
							android.view.animation.Animation animation) {
					}

					@Override
					public void onAnimationEnd(
							android.view.animation.Animation animation) {
						menu.onAnimationEnd(animation);
					}
				});
			}
		}

		// Turns the plus icon 45 degrees anticlockwise over 400 ms, and setFillAfter keeps it
		// turned after the animation; menuPlus must have been found during layout.
		RotateAnimation rotateAntiClockwiseAnimation = new RotateAnimation(0,
				-45, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAntiClockwiseAnimation.setDuration(400);
		rotateAntiClockwiseAnimation.setFillAfter(true);
		menuPlus.startAnimation(rotateAntiClockwiseAnimation);
		rotateAntiClockwiseAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(android.view.animation.Animation animation) {

			}

			@Override
			public void onAnimationRepeat(
					android.view.animation.Animation animation) {

			}

			@Override
			public void onAnimationEnd(android.view.animation.Animation animation) {
			}
		});

		// Set as soon as the animations start, so toggle and the listeners see the new state at
		// once.
		isExpand = true;
	}

	/**
	 * 
	 * 方法：隐藏所有子菜单
	 * 
	 */
	public void hideSonMenus() {
		if (!CollectionUtils.isEmpty(sonMenus)) {
			for (final PathSonMenu menu : sonMenus) {
				// The HIDE animations have no listener, so the labels keep whatever visibility the
				// last show animation left them with.
				Animation animation = new ZoomAnimation(
						ZoomAnimation.Direction.HIDE, duration, menu,
						pathHomeMenu);
				menu.startAnimation(animation);
			}
		}
		RotateAnimation rotateClockwiseAnimation = new RotateAnimation(-45, 0,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		// A zero duration sets the icon back to upright at once instead of rotating it back.
		rotateClockwiseAnimation.setDuration(0);
		rotateClockwiseAnimation.setFillAfter(true);
		menuPlus.startAnimation(rotateClockwiseAnimation);

		isExpand = false;
	}

	/**
	 * 方法：切换显示或隐藏子菜单
	 */
	public void toggle() {
		if (this.isExpand) {
			hideSonMenus();
		} else {// 之前没有展开过
			showSonMenus();
		}
	}

	private OnClickListener homeMenuOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The toggle runs first, so the listener receives the state after the click: true when
			// the menu has just opened.
			toggle();

			if (onItemClickListener != null) {
				onItemClickListener.onItemClick(pathHomeMenu, isExpand);
			}
		}
	};

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	public boolean isExpand() {
		return isExpand;
	}

	/**
	 * Gets the clicked view, which is the home menu or a son, and the expand state at the time of
	 * the call.
	 */
	public interface OnItemClickListener {
		void onItemClick(View view, boolean isExpand);
	}
}
