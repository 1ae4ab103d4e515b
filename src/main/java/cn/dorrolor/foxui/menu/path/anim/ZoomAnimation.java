/*
 * Builds one AnimationSet that slides a PathSonMenu between its own spot and the home menu while
 * changing its alpha. The Direction passed to the constructor picks whether the collapse or the
 * expand pair of animations is used. The chosen branch adds a TranslateAnimation and an
 * AlphaAnimation and switches visibility and clickability at once. The constructor then applies
 * the duration to the whole set. The signs of the slide offsets depend on whether the son menu
 * lies left of and above the home menu.
 */
package cn.dorrolor.foxui.menu.path.anim;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;

import cn.dorrolor.foxui.menu.path.PathHomeMenu;
import cn.dorrolor.foxui.menu.path.PathSonMenu;

public class ZoomAnimation extends AnimationSet {
	private long duration;
	public Direction direction;

	/**
	 * 构造放大或缩小的动画AnimationSet
	 * 
	 * @param direction
	 *            Direction.SHOW为放大动画，Direction.HIDE为缩小动画
	 * @param duration
	 *            动画时间
	 * @param sonmenu
	 *            菜单对象
	 * @param homeMenu
	 *            主菜单对象
	 */
	public ZoomAnimation(Direction direction, long duration, PathSonMenu sonmenu, PathHomeMenu homeMenu) {
		// Passing true makes the children share the set's interpolator, so the interpolator set in
		// the branch drives both the slide and the fade.
		super(true);
		this.direction = direction;
		switch (this.direction) {
		case HIDE:
			addShrinkAnimation(sonmenu, homeMenu);
			break;
		case SHOW:
			addEnlargeAnimation(sonmenu, homeMenu);
			break;
		}
		// This call comes after the branch, and it fixes the length the whole set runs with.
		this.duration = duration;
		this.setDuration(duration);
	}

	/**
	 * 菜单收起的动画效果
	 * 
	 * @param sonmenu
	 *            菜单对象
	 * @param homeMenu
	 *            主菜单对象
	 */
	protected void addShrinkAnimation(PathSonMenu sonmenu, PathHomeMenu homeMenu) {
		int xTo;
		int yTo;
		// Offsets point from the son menu toward the home menu. For example, a son 120 px left of
		// and 80 px above the home menu ends at (+120, +80), while a son 120 px right of and 80 px
		// below it ends at (-120, -80).
		if (sonmenu.isLeftOfHomeMenu()) {
			xTo = sonmenu.getxLengthToHomeMenu();
		} else {
			xTo = -sonmenu.getxLengthToHomeMenu();
		}
		if (sonmenu.isAboveOfHomeMenu()) {
			yTo = sonmenu.getyLengthToHomeMenu();
		} else {
			yTo = -sonmenu.getyLengthToHomeMenu();
		}
		TranslateAnimation trans = new TranslateAnimation(0, xTo, 0, yTo);
		this.addAnimation(trans);

		AlphaAnimation disappear = new AlphaAnimation(1, 0);
		this.addAnimation(disappear);

		this.setDuration(duration);
		this.setInterpolator(new DecelerateInterpolator(2));
		this.setFillAfter(true);
		// Visibility and clickability change when the set is built, not when it finishes, and
		// fillAfter keeps the faded, shifted state after the end.
		sonmenu.setVisibility(View.GONE);
		sonmenu.setClickable(false);
	}

	/**
	 * 菜单扩展的动画效果
	 * 
	 * @param sonmenu
	 *            菜单对象
	 * @param homeMenu
	 *            主菜单对象
	 */
	protected void addEnlargeAnimation(PathSonMenu sonmenu, PathHomeMenu homeMenu) {
		int xFrom;
		int yFrom;
		if (sonmenu.isLeftOfHomeMenu()) {
			xFrom = sonmenu.getxLengthToHomeMenu();
		} else {
			xFrom = -sonmenu.getxLengthToHomeMenu();
		}
		if (sonmenu.isAboveOfHomeMenu()) {
			yFrom = sonmenu.getyLengthToHomeMenu();
		} else {
			yFrom = -sonmenu.getyLengthToHomeMenu();
		}

		// The slide starts at the home menu's offset, computed with the same sign rule as the
		// shrink, and settles at the son's own position (0, 0).
		TranslateAnimation trans = new TranslateAnimation(xFrom, 0, yFrom, 0);
		this.addAnimation(trans);

		AlphaAnimation apear = new AlphaAnimation(0.99f, 1.0f);
		this.addAnimation(apear);

		this.setDuration(duration);
		this.setInterpolator(new DecelerateInterpolator(2));
		this.setInterpolator(new OvershootInterpolator(4));
		this.setFillAfter(true);
		sonmenu.setVisibility(View.VISIBLE);
		sonmenu.setClickable(true);
	}

	/**
	 * HIDE builds the collapse and SHOW the expand; the constructor's switch handles just these
	 * two values.
	 */
	public enum Direction {
		HIDE, SHOW
	}

}
