/*
 * A popup anchored at the bottom that offers comment actions (send, reply, delete, cancel) and
 * shows delete only for items owned by the given user. The three-argument constructor stores the
 * anchor and user id and builds the content. initEvent then routes all four buttons to a
 * WeiKeCommentFragment. show and hide act only while the anchor is attached to a window.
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
import android.widget.TextView;

import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.view.WeiKeCommentFragment;

public class WeiKeCommPopupWindow extends PopupWindow {

	
	private Context mContext;
	private LayoutInflater inflater;
	private TextView tv_send, tv_reply,tv_delete,tv_cancle;
	private View anchorView;
	private String uid;
	
	
	
	public WeiKeCommPopupWindow(Context c,String uid, View parent) {
		this.mContext = c;
		this.anchorView = parent;
		this.uid = uid;
		inflater = LayoutInflater.from(mContext);
		init();
	}
	
	/**
	 * Only the three-argument constructor runs init, so the button fields stay null when this one
	 * is used.
	 */
	public WeiKeCommPopupWindow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	
	private void init(){
		View v = inflater.inflate(R.layout.popup_weike_comm_layout, null);
		//初始化控件
		this.setBackgroundDrawable(new ColorDrawable());
		this.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		
		tv_send = (TextView)v.findViewById(R.id.tv_send);
		tv_reply = (TextView)v.findViewById(R.id.tv_reply);
		tv_delete = (TextView)v.findViewById(R.id.tv_delete);
		tv_cancle = (TextView)v.findViewById(R.id.tv_cancle);
		
		this.setContentView(v);
		this.setOutsideTouchable(true);
		this.setFocusable(true);
		this.setTouchable(true);
		this.setAnimationStyle(R.style.PpopupGroupSettingStyle);
		this.update();
	}
	
	public void initEvent(WeiKeCommentFragment wf){
		tv_send.setOnClickListener(wf);
		tv_reply.setOnClickListener(wf);
		tv_delete.setOnClickListener(wf);
		tv_cancle.setOnClickListener(wf);
	}
	
	public void show(String itmeUid){
		// Delete is visible only when the item's uid equals the uid given at construction.
		if (this.uid.equals(itmeUid)) {
			tv_delete.setVisibility(View.VISIBLE);
		}else{
			tv_delete.setVisibility(View.GONE);
		}
		// Skips the call if the popup is already showing, or if the anchor is not yet attached and
		// its window token is still null.
		if(!this.isShowing() && anchorView.getWindowToken() !=null)
		this.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0); 
	}
	
	
	public void hide(){
		if(this.isShowing() && anchorView.getWindowToken() !=null)
		this.dismiss();
	}
	
}
