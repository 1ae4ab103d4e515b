/*
 * Shows one shared custom toast at the bottom of the screen, filling its width. The same Toast and
 * text view serve every call, so a new message replaces the old text. Each call cancels the
 * pending hide and schedules a new one after SHOW_TIME, so repeated calls keep the toast up until
 * 900 ms after the last one.
 */
package cn.teldebex.xiaoxin.widget;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.teldebex.xiaoxin.R;

public class SingleToast {
	
	private static final int SHOW_TIME = 900;
	
	/**
	 * Created when the class loads, so it uses the looper of the thread that first touches
	 * SingleToast.
	 */
	private static Handler mHandler = new Handler();
	//控制toast消失
	private static Runnable cancelToastTask = new Runnable() {
		@Override
		public void run() {
			mToast.cancel();
		}
	};
	
	private static Toast mToast;
	private static TextView tvContent;
	public static void show(Context c,String showStr,int duration){
		mHandler.removeCallbacks(cancelToastTask);
		if (mToast != null) {
			tvContent.setText(showStr);
		}else{
			// Uses the application context so the static toast holds no activity.
			c = c.getApplicationContext();
			View view = LayoutInflater.from(c).inflate(R.layout.widget_toast, null);
			tvContent = (TextView) view.findViewById(R.id.widget_toast_content);
			tvContent.setText(showStr);
			mToast = new Toast(c);
			// The duration from the first call is kept for every later call.
			mToast.setDuration(duration);
			mToast.setView(view);
			//布局在底部，横向铺满
			mToast.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
		}
		mHandler.postDelayed(cancelToastTask, SHOW_TIME);
		mToast.show();
	}
	public static void show(Context c,int resId,int duration){
		show(c,c.getResources().getString(resId), duration);
	}
}
