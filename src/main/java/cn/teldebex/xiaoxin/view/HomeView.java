/*
 * Activity that shows the view_home_main layout and can only be closed: goBack and the back key
 * both finish it, while other keys are handed to the base class.
 */
package cn.teldebex.xiaoxin.view;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocFragmentActivity;
import cn.teldebex.xiaoxin.R;

public class HomeView extends FoxIocFragmentActivity {
	@ViewInject(id = R.id.view_main_path_menu_rect)
	private ImageView ivPathMenuRect;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_home_main);
	}

	public void goBack(View v) {
		this.finish();
	}

	/**
	 * The back key finishes the page and returns false, reporting the event as not consumed; every
	 * other key is passed to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retValue = true;
		switch (keyCode) {
		// 点击返回键关闭页面
		case KeyEvent.KEYCODE_BACK:
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				this.finish();
				retValue = false;
			} else {
				retValue = super.onKeyDown(keyCode, event);
			}
			break;
		default:
			retValue = super.onKeyDown(keyCode, event);

		}
		return retValue;
	}

	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return this.getClass();
	}

}
