/*
 * Shows a bottom popup for choosing how a group's messages are received: with alerts, without
 * alerts, or not at all. Construction inflates the layout and configures a full-width, focusable
 * popup closed by outside touches, then sends every row click to the context, which must implement
 * View.OnClickListener. As a RefreshWindowState from GroupInfoActivity, it shows the check icon
 * for the current mode whenever noticeRefresh is called. show and hide guard on isShowing.
 */
package cn.teldebex.xiaoxin.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.view.GroupInfoActivity;

/**
 * 群设置
 *
 */
public class GroupSettingPopupWindow  extends PopupWindow implements GroupInfoActivity.RefreshWindowState{

	private Context mContext;
	private View anchorView;
	private LayoutInflater inflater;

	private RelativeLayout ll_receive_alert,ll_receive_unalert, ll_unreceive;
	private RelativeLayout ll_cancel;
	
	// 消息设定选中图标
	private ImageView img_receive_alert, img_receive_unalert, img_unreceive;
	
	/**
	 * These mode codes are what noticeRefresh receives; each picks exactly one check icon.
	 */
	private static final int RECEIVE_ALERT = 0;//接收并提示
	private static final int RECEIVE_UNALERT = 1;//接收不允许提示
	private static final int UNRECEIVE = 2;//不接收

    public GroupSettingPopupWindow(Context c, View anchorView){
		super();

        this.mContext = c;
        this.anchorView=anchorView;
        this.inflater=LayoutInflater.from(mContext);

        init();
        initEvent();
    }
	
	   /**
	    * This constructor skips init and initEvent, so the icon fields stay null and noticeRefresh
	    * would throw if called.
	    */
	   public GroupSettingPopupWindow(Context context, AttributeSet attrs) {
	        super(context, attrs);
	    }

	 /**
     * 初始化
     */

    private void init() {
        View v=inflater.inflate(R.layout.popup_group_setting_layout, null);

        ll_receive_alert = (RelativeLayout) v.findViewById(R.id.ll_receive_alert);
        ll_receive_unalert = (RelativeLayout) v.findViewById(R.id.ll_receive_unalert);
        ll_unreceive = (RelativeLayout) v.findViewById(R.id.ll_unreceive);
        ll_cancel = (RelativeLayout) v.findViewById(R.id.ll_cancel);
        
        // Check icons stay as the layout defines them until the first noticeRefresh call.
        img_receive_alert = (ImageView) v.findViewById(R.id.img_receive_alert);
        img_receive_unalert = (ImageView) v.findViewById(R.id.img_receive_unalert);
        img_unreceive = (ImageView) v.findViewById(R.id.img_unreceive);
        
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
    	// View.OnClickListener. The handler tells the rows apart by view id and is expected to
    	// call noticeRefresh with the new mode.
    	ll_receive_alert.setOnClickListener((View.OnClickListener) mContext);
    	ll_receive_unalert.setOnClickListener((View.OnClickListener) mContext);
    	ll_unreceive.setOnClickListener((View.OnClickListener) mContext);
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
    
    @Override
    public void noticeRefresh(int receiveMode){
    	// Exactly one icon ends up visible. For mode 2, only img_unreceive shows, and a code
    	// outside 0 to 2 falls back to receive with alert.
    	switch (receiveMode) {
		case RECEIVE_ALERT:
			//接收并提示
			img_receive_alert.setVisibility(View.VISIBLE);
			img_receive_unalert.setVisibility(View.GONE);
			img_unreceive.setVisibility(View.GONE);
			break;
		case RECEIVE_UNALERT:
			//接收不提示
			img_receive_alert.setVisibility(View.GONE);
			img_receive_unalert.setVisibility(View.VISIBLE);
			img_unreceive.setVisibility(View.GONE);
			break;
		case UNRECEIVE:
			//不接收
			img_receive_alert.setVisibility(View.GONE);
			img_receive_unalert.setVisibility(View.GONE);
			img_unreceive.setVisibility(View.VISIBLE);
			break;
		default:
			//接收并提示
			img_receive_alert.setVisibility(View.VISIBLE);
			img_receive_unalert.setVisibility(View.GONE);
			img_unreceive.setVisibility(View.GONE);
			break;
		}
    }
	
}
