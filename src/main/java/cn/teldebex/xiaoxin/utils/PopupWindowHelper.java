/*
 * Base for full-screen popups. A subclass supplies the content in getView and the display logic in
 * show. The constructor builds the PopupWindow right away. The optional backdrop view and the
 * registered listener are both tied to its dismissal.
 */
package cn.teldebex.xiaoxin.utils;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import cn.teldebex.xiaoxin.R;

public abstract class PopupWindowHelper {

	public abstract void show();

	protected PopupWindow popupWindow;

	public View view;

	protected View backdrop;

	private OnDismissListener dismissListener;

	protected Context mContext;// 上下文
	protected View parent;// 父视图容器

	/**
	 * init runs inside this constructor, so a subclass's getView is called before that subclass's
	 * own fields and constructor body are set up.
	 */
	public PopupWindowHelper(Context context, View parent) {
		mContext = context;
		this.parent = parent;

		init();
	}

	public void setOnDismissListener(OnDismissListener lis) {
		this.dismissListener = lis;
	}

	public void init() {
		view = this.getView();
		// The backdrop is optional. When the layout has no popup_backdrop view, a tap on it cannot
		// dismiss the popup.
		backdrop = view.findViewById(R.id.popup_backdrop);
		if(backdrop!=null){
			backdrop.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}

		popupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

		popupWindow.setFocusable(true); // 设置PopupWindow可获得焦点
		popupWindow.setOutsideTouchable(true); // 设置非PopupWindow区域可触摸
		popupWindow.setBackgroundDrawable(new BitmapDrawable());

		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				// The listener may be set or replaced at any time, since it is read only when the
				// dismiss actually happens.
				if (dismissListener != null) {
					dismissListener.onDismiss(view);

				}
			}
		});
	}

	public abstract View getView();

	/**
	 * Safe to call repeatedly, because it acts only while the popup is showing.
	 */
	public void dismiss() {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

	public static interface OnDismissListener {
		public void onDismiss(View popView);
	}

}
