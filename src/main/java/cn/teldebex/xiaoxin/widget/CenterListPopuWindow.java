/*
 * Builds a full-height popup menu with three rows: add a friend, create a group and join a class.
 * getView inflates the layout, binds the rows and dividers, hides rows by role through showItem,
 * then wires one listener per row. Each row listener checks appContext.OperAuthorVerify() to
 * choose between opening an activity and showing a hint. Each listener, and the background
 * listener, ends by calling dismiss.
 */
package cn.teldebex.xiaoxin.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.album.tools.UIhelper;
import cn.teldebex.xiaoxin.utils.PopupWindowHelper;
import cn.teldebex.xiaoxin.view.AddfriendsView;
import cn.teldebex.xiaoxin.view.ContactsActivity;
import cn.teldebex.xiaoxin.view.JoinClassByCodeActivity;

public class CenterListPopuWindow extends PopupWindowHelper{

	public CenterListPopuWindow(Context context, View parent) {
		super(context, parent);
	}
	
    public CenterListPopuWindow(Context context, View parent, int local) {
    	super(context, parent);
    }

	LinearLayout addLayout;//加好友
	LinearLayout createLayout;//创建群组
	LinearLayout joinLayout;//加入班级
	View divider1;
	View divider2;
	
	/**
	 * Taken from the singleton when the popup is constructed; every row listener consults it at
	 * click time.
	 */
	AppContext appContext=AppContext.getInstance();

	@Override
	public View getView() {
		View view=View.inflate(mContext, R.layout.center_popuwindow, null);
		
		addLayout=(LinearLayout) view.findViewById(R.id.pop_add_friend);
		createLayout=(LinearLayout) view.findViewById(R.id.pop_create_group);
		joinLayout=(LinearLayout) view.findViewById(R.id.pop_join_class);
		divider1=view.findViewById(R.id.pop_view1);
		divider2=view.findViewById(R.id.pop_view2);
		
		// Must run after the findViewById calls above, because showItem sets visibility on those
		// fields and they are null until then.
		showItem();
		
		addLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// When verification fails, the join-class dialog opens instead; mContext is cast
				// to Activity, so this popup must be built with an Activity context or the cast
				// throws ClassCastException.
				if(appContext.OperAuthorVerify()){
					Intent intent = new Intent();
					intent.setClass(mContext, AddfriendsView.class);
					mContext.startActivity(intent);
				}else{
					UIhelper.showJoinClassDialog((Activity) mContext,null);
				}
				// Reached on both branches, so the popup closes whether the activity or the dialog
				// was shown.
				dismiss();
			}
		});
		createLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(appContext.OperAuthorVerify()){
					Intent  intent = new Intent();
					Bundle b = new Bundle();
					// ContactsActivity receives ViewFlag = "group_view" in its extras; the
					// add-friend row sends no extras.
					b.putString("ViewFlag", "group_view");
					intent.putExtras(b);
					intent.setClass(mContext, ContactsActivity.class);
					mContext.startActivity(intent);
				}else{
					UIhelper.showJoinClassDialog((Activity) mContext,null);
				}
				dismiss();
			}
		});
		joinLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The test here is the reverse of the other rows: only a verified user whose role
				// is "student" gets the toast, and everyone else, including users failing
				// verification, is sent to JoinClassByCodeActivity.
				if(appContext.OperAuthorVerify()&&"student".equals(appContext.getHostRole())){
					FoxToast.showToast(mContext, R.string.re_join_hint, Toast.LENGTH_SHORT);
				}else{
					Intent i=new Intent();
					i.setClass(mContext, JoinClassByCodeActivity.class);
					mContext.startActivity(i);
				}
				dismiss();
			}
		});
		
		
		// A tap on the popup background outside the rows closes the popup without acting.
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		return view;
	}
	
	private void showItem(){
		// For role "parent", the add and join rows and both dividers are hidden, leaving only the
		// create-group row; any other role, including null, shows all three.
		boolean isParent="parent".equals(AppContext.getInstance().getHostRole());
		if(isParent){
			addLayout.setVisibility(View.GONE);
			joinLayout.setVisibility(View.GONE);
			divider1.setVisibility(View.GONE);
			divider2.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void show() {
		popupWindow.showAtLocation(parent, Gravity.FILL_VERTICAL, 0, 0);
	}

}
