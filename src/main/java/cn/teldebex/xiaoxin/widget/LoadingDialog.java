/*
 * Modal loading indicator whose image has an AnimationDrawable background. show() displays the
 * dialog and starts the animation, and hide() stops the animation and dismisses the dialog.
 */
package cn.teldebex.xiaoxin.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;

import cn.teldebex.xiaoxin.R;

public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	public LoadingDialog(Context context, int theme) {
		super(context, theme);
	}

	 private ImageView ivloading;
	 private AnimationDrawable anim;
	/**
	 * Only this constructor inflates the layout and finds the image that show() reads.
	 */
	public LoadingDialog(Context context) {
		super(context, R.style.mydialog);
		
		setContentView(R.layout.dialog_loading);
		ivloading = (ImageView) findViewById(R.id.iv_dialog_loading);
	}


	@Override
	public void show() {
		// Skipped while already showing, so repeated calls do not restart the animation.
		if (!isShowing()) {
			super.show();
			anim = (AnimationDrawable) ivloading.getBackground();
			// AnimationDrawable.start does nothing while the animation is already running, so
			// stopping first makes it replay from the first frame.
			anim.stop();
			anim.start();
		}
	}

	@Override
	public void hide() {
		// anim stays null if show() was never called.
		if (anim != null)
			anim.stop();
		dismiss();
	}

	

}
