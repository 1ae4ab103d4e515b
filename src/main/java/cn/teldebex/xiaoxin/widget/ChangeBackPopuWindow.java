/*
 * Shows a full-height popup with a single title text that opens ChangeBackgroudActivity when
 * tapped. A tap anywhere else in the popup only dismisses it. setTvText lets the caller change the
 * title.
 */
package cn.teldebex.xiaoxin.widget;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.utils.PopupWindowHelper;
import cn.teldebex.xiaoxin.view.ChangeBackgroudActivity;

public class ChangeBackPopuWindow extends PopupWindowHelper{

	public ChangeBackPopuWindow(Context context, View parent) {
		super(context, parent);
	}

	
	@Override
	public View getView() {
		View view=View.inflate(mContext, R.layout.change_center_popuwindow, null);
		
		tv = (TextView) view.findViewById(R.id.dialog_title);
		tv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent in = new Intent();
				in.setClass(mContext, ChangeBackgroudActivity.class);
				mContext.startActivity(in);
				// Dismissed after startActivity, so the popup is gone when the user comes back.
				dismiss();
			}
		});
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		return view;
	}
	
	@Override
	public void show() {
		popupWindow.showAtLocation(parent, Gravity.FILL_VERTICAL, 0, 0);
	}

	/**
	 * Assigned only inside getView, so setTvText must be called after the view has been built, or
	 * it throws NullPointerException.
	 */
	TextView tv;
	//设置tv显示的文字
	public void setTvText(String str){
		tv.setText(str);
	}
}
