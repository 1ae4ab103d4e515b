/*
 * Shows a bottom popup of group member actions, choosing which rows appear from the user's forum
 * role. Construction inflates the layout, sets the row visibility, configures the popup as
 * full-width, focusable and closed by outside touches, then routes every row click to the context.
 * The context must therefore implement View.OnClickListener. show and hide guard on isShowing, so
 * repeated calls do not show or dismiss twice.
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
 * 群成员管理
 *
 */
public class GroupMemberManagePopupWindow  extends PopupWindow {

	private Context mContext;
	private View anchorView;
	private LayoutInflater inflater;
	
	private RelativeLayout ll_delete_group_members, ll_add_group_members, ll_delete_admin_setting, ll_add_admin_setting;
	private RelativeLayout ll_cancel;
	
	/**
	 * Compared against the FORUM_ROLE_* string codes by equals, so a null role matches no code.
	 */
	private String forumRole;//0:个人   1:管理员   2:创建者
	private static final String FORUM_ROLE_PERSONAL = "0";
    private static final String FORUM_ROLE_ADMIN = "1";
    private static final String FORUM_ROLE_CREATER = "2";
	
	public GroupMemberManagePopupWindow(Context c, View anchorView, String forumRole){
		super();

        this.mContext = c;
        this.anchorView=anchorView;
        this.forumRole = forumRole;
        this.inflater=LayoutInflater.from(mContext);
        
        init();
        initEvent();
    }
	
	   /**
	    * This constructor skips init and initEvent, so it sets no content, anchor or click
	    * handling.
	    */
	   public GroupMemberManagePopupWindow(Context context, AttributeSet attrs) {
	        super(context, attrs);
	    }

	 /**
     * 初始化
     */

    private void init() {
        View v=inflater.inflate(R.layout.popup_group_manage_layout, null);

        ll_delete_group_members = (RelativeLayout) v.findViewById(R.id.ll_delete_group_members);
        ll_add_group_members = (RelativeLayout) v.findViewById(R.id.ll_add_group_members);
        ll_delete_admin_setting = (RelativeLayout) v.findViewById(R.id.ll_delete_admin_setting);
        ll_add_admin_setting = (RelativeLayout) v.findViewById(R.id.ll_add_admin_setting);
        
        //根据FORUM_ROLE_* 判断显示的界面,0:个人     1:管理员     2:创建者
        if (FORUM_ROLE_CREATER.equals(forumRole)) {
			ll_delete_group_members.setVisibility(View.VISIBLE);
			ll_add_group_members.setVisibility(View.VISIBLE);
			ll_delete_admin_setting.setVisibility(View.VISIBLE);
			ll_add_admin_setting.setVisibility(View.VISIBLE);
		} else if(FORUM_ROLE_ADMIN.equals(forumRole)) {
			ll_delete_group_members.setVisibility(View.VISIBLE);
			ll_add_group_members.setVisibility(View.VISIBLE);
			ll_delete_admin_setting.setVisibility(View.GONE);
			ll_add_admin_setting.setVisibility(View.GONE);
		}
        
        ll_cancel = (RelativeLayout) v.findViewById(R.id.ll_cancel);
        
        // 设置背景
        this.setBackgroundDrawable(new ColorDrawable());

        // 设置宽、高
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        
        // 设置显示的view
        this.setContentView(v);

        // 点击外部关闭
        this.setOutsideTouchable(true);

        // 可聚焦
        this.setFocusable(true);

        this.setTouchable(true);

        this.setAnimationStyle(R.style.PpopupGroupSettingStyle);

        this.update();
    }
    
    /**
     * 初始化事件,点击由宿主Context处理
     */
    private void initEvent(){
    	// The cast throws ClassCastException if the context does not implement
    	// View.OnClickListener. The handler tells the rows apart by view id.
    	ll_delete_group_members.setOnClickListener((View.OnClickListener) mContext);
    	ll_add_group_members.setOnClickListener((View.OnClickListener) mContext);
    	ll_delete_admin_setting.setOnClickListener((View.OnClickListener) mContext);
    	ll_add_admin_setting.setOnClickListener((View.OnClickListener) mContext);
    	ll_cancel.setOnClickListener((View.OnClickListener) mContext);
    }

    /**
     * 显示
     */
    public void show(){
        if(!isShowing()){
            // Placed at the bottom of the window that holds anchorView, with no offset.
            this.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
        }
    }

    /**
     * 隐藏
     */
    public void hide(){
        if(isShowing()){
            this.dismiss();
        }
    }
	
}
