/*
 * Shows a full-height popup holding one text item whose text and click action the caller supplies.
 * getView must run first, because that is where tv is bound. A tap on the background dismisses the
 * popup.
 */
package cn.teldebex.xiaoxin.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.utils.PopupWindowHelper;

public class CopyPopuWindow extends PopupWindowHelper{

	public CopyPopuWindow(Context context, View parent) {
		super(context, parent);
	}
	
	@Override
	public View getView() {
		View view=View.inflate(mContext, R.layout.copy_popuwindow, null);
		tv = (TextView) view.findViewById(R.id.dialog_title);
		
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
	 * Null until getView runs; both setters below dereference it.
	 */
	TextView tv;
	//设置tv显示的文字
	public void setTvText(String str){
		tv.setText(str);
	}
	//TextView点击事件
	public void setTvOnClickListener(OnClickListener listener){
		// A non-null listener replaces the default, and the popup then stays open unless that
		// listener calls dismiss. A null listener installs plain dismissal.
		if(listener!=null){
			tv.setOnClickListener(listener);
		}else{
			tv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}
	}
}
