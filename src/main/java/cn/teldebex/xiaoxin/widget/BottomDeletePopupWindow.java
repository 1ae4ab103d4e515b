/*
 * Popup pinned to the bottom of the screen with a delete-friend row and a cancel row. Clicks on
 * both rows go to the Context given to the constructor. show() and hide() act only when the popup
 * is not already in the requested state.
 */
package cn.teldebex.xiaoxin.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import cn.teldebex.xiaoxin.R;

/**
 * 底部删除选择框
 */
public class BottomDeletePopupWindow extends PopupWindow {
	private Context mContext;
	private RelativeLayout ll_cancel,ll_delete_friend;//取消，删除好友
	private View anchorView;
	private LayoutInflater inflater;
	
	
	
	public BottomDeletePopupWindow(Context c, View anchorView){
		this.mContext = c;
		this.anchorView = anchorView;
		inflater = LayoutInflater.from(mContext);
		init();
		initEvent();
	}

	public BottomDeletePopupWindow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	private void init(){
		View v = inflater.inflate(R.layout.popup_group_delete_layout, null);
		
		ll_delete_friend = (RelativeLayout) v.findViewById(R.id.ll_delete_friend);
		ll_cancel = (RelativeLayout) v.findViewById(R.id.ll_cancel);
		
		// A background drawable is set so that touching outside the popup, which
		// setOutsideTouchable enables, can dismiss it.
		setBackgroundDrawable(new ColorDrawable());

		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);	

		setContentView(v);

		setOutsideTouchable(true);
		setFocusable(true);
		setTouchable(true);

		setAnimationStyle(R.style.PpopupGroupSettingStyle);

		update();
	}
	
	private void initEvent(){
		// mContext must implement View.OnClickListener; any other Context throws
		// ClassCastException here while the popup is being built.
		ll_delete_friend.setOnClickListener((View.OnClickListener) mContext);
		ll_cancel.setOnClickListener((View.OnClickListener) mContext);
	}

	public void show() {
		if (!isShowing()) {
			showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
		}
	}

	public void hide() {
		if (isShowing()) {
			dismiss();
		}
	}
	
}
