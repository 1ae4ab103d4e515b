/*
 * Confirmation dialog with a title, scrollable text and optional positive and negative buttons,
 * plus an edit field and an icon header that callers reveal and fill through getters. Buttons stay
 * hidden until their listener setter is called. Every show, hide and onStop tells an optional
 * display listener, so it can hear onDialogHide more than once for one close. The positive button
 * hides the dialog unless setDismissDisable was called, then runs its callback with which set to
 * 0; the negative button always hides first.
 */
package cn.teldebex.xiaoxin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.teldebex.xiaoxin.R;

import com.cysano.foxutils.tool.PhoneUtils;

/**
 * 带确定、取消按钮的确认Dialog
 * 
 */
public class FoxConfirmDialog extends Dialog {
	/**
	 * 已刷新数据
	 */
	public static final int VIEW_STATE_DATA_FLUSHED = 0;
	private LinearLayout llDialog;
	private TextView tvTitle;
	private Button btnNegative;
	private Button btnPositive;
	private TextView tvContent;
	private Context context;
	private EditText etMessage;

	/**
	 * Read at click time, so setDismissDisable works whether called before or after the positive
	 * listener is set; the negative button ignores it.
	 */
	private boolean dimissEnable = true;

	// top headPhoto -------------------------
	private ImageView imgIcon;

	private ImageView avatarIcon;

	private TextView tvDesc;

	private LinearLayout hasIconLayout;

	/**
	 * Base constructor that the public constructors chain to: inflates dialog_listview and looks
	 * up the title, content, buttons, edit field and icon-header views.
	 */
	private FoxConfirmDialog(Context context) {
		super(context, R.style.FoxDialog);
		this.context = context;
		setCanceledOnTouchOutside(true);
		setContentView(R.layout.dialog_listview);
		llDialog = (LinearLayout) findViewById(R.id.dialog);
		tvTitle = (TextView) findViewById(R.id.dialog_title);
		btnNegative = (Button) findViewById(R.id.dialog_button_negative);
		btnPositive = (Button) findViewById(R.id.dialog_button_positive);
		tvContent = (TextView) findViewById(R.id.dialog_content);
		// Lets content longer than the view be scrolled inside the TextView.
		tvContent.setMovementMethod(new ScrollingMovementMethod());

		// head Icon:
		etMessage = (EditText) findViewById(R.id.dialog_et);
		hasIconLayout = (LinearLayout) findViewById(R.id.has_icon_layout);
		imgIcon = (ImageView) findViewById(R.id.img_icon);
		avatarIcon = (ImageView) findViewById(R.id.avatar_icon);
		tvDesc = (TextView) findViewById(R.id.tv_desc);

		int margin = context.getResources().getDimensionPixelSize(
				R.dimen.dialog_margin);
		// Window width minus the margin on each side, e.g. 720 − 2 × 24 = 672 px; the cast needs
		// an Activity context or throws ClassCastException.
		int width = PhoneUtils.getWindowWidth((Activity) context) - margin * 2;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		llDialog.setLayoutParams(params);

		// Both buttons start hidden, so a dialog with no listener set has no buttons.
		btnPositive.setVisibility(View.GONE);
		btnNegative.setVisibility(View.GONE);
		tvContent.setVisibility(View.VISIBLE);

	}

	public FoxConfirmDialog(Context context, int titleId, int contentId) {
		// Resolves both string resources, then chains to the String constructor, which fills the
		// title and content.
		this(context, context.getString(titleId), context.getString(contentId));
	}

	public FoxConfirmDialog(Context context, String title, String content) {
		this(context);
		tvTitle.setText(title);
		tvContent.setText(content);
	}

	/**
	 * This and the theme constructor set no content view and look up no views, so every view field
	 * stays null.
	 */
	private FoxConfirmDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		this.context = context;
	}

	private FoxConfirmDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	/**
	 * 经过这里显示或者隐藏确定按钮
	 * 
	 * @param onPositiveButtonClickListener
	 * @return
	 */
	public FoxConfirmDialog setOnPositiveButtonClickListener(
			final android.content.DialogInterface.OnClickListener onPositiveButtonClickListener) {
		btnPositive.setVisibility(View.VISIBLE);
		btnPositive.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Hiding first means the display listener gets onDialogHide before the positive
				// callback runs; with dismiss disabled the dialog stays open while the callback
				// runs.
				if (dimissEnable) {
					FoxConfirmDialog.this.hide();
				}
				// A null listener is allowed; the click then only hides (or does nothing when
				// dismiss is disabled).
				if (onPositiveButtonClickListener != null) {
					onPositiveButtonClickListener
							.onClick(FoxConfirmDialog.this, 0);
				}
			}

		});
		return this;
	}

	/**
	 * 点击确认按钮后不隐藏对话框
	 */
	public void setDismissDisable() {
		dimissEnable = false;
	}

	/**
	 * 经过这里显示或者隐藏取消按钮
	 * 
	 * @param onNegativeButtonClickListener
	 * @return
	 */
	public FoxConfirmDialog setOnNegativeButtonClickListener(
			final android.content.DialogInterface.OnClickListener onNegativeButtonClickListener) {
		btnNegative.setVisibility(View.VISIBLE);
		btnNegative.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				FoxConfirmDialog.this.hide();
				if (onNegativeButtonClickListener != null)
					onNegativeButtonClickListener.onClick(
							FoxConfirmDialog.this, 0);
			}
		});

		return this;
	}

	/**
	 * 设置确定按钮的文字
	 * 
	 * @param strid
	 */
	public FoxConfirmDialog setPositiveButtonText(int strid) {
		// Resolves the resource and reuses the String overload, which holds the null check.
		setPositiveButtonText(context.getString(strid));
		return this;
	}

	/**
	 * 设置确定按钮的文字
	 * 
	 * @param text
	 */
	public FoxConfirmDialog setPositiveButtonText(String text) {
		if (null != btnPositive) {
			btnPositive.setText(text);
		}
		return this;
	}

	/**
	 * 设置取消按钮的文字
	 * 
	 * @param strid
	 */
	public FoxConfirmDialog setNegativeButtonText(int strid) {
		// The buttons are null only for instances from the private constructors that skip view
		// lookup.
		if (null != btnNegative) {
			btnNegative.setText(context.getString(strid));
		}
		return this;
	}

	/**
	 * 设置取消按钮的文字
	 * 
	 * @param text
	 */
	public FoxConfirmDialog setNegativeButtonText(String text) {
		if (null != btnNegative) {
			btnNegative.setText(text);
		}
		return this;
	}

	/**
	 * 更新内容
	 */
	public void setContent(String text) {
		if (tvContent != null) {
			// Makes the content visible again if hideContentTextView had removed it.
			tvContent.setVisibility(View.VISIBLE);
			tvContent.setText(text);
		}
	}

	public void hide() {
		// Called before super.hide(); the button paths reach the listener through this override.
		if (onDialogDisplayListener != null) {
			onDialogDisplayListener.onDialogHide();
		}
		super.hide();
	}

	public void show() {
		// The listener hears onDialogShow before the window is shown.
		if (onDialogDisplayListener != null) {
			onDialogDisplayListener.onDialogShow();
		}
		super.show();
	}

	/**
	 * Dialog calls onStop on dismiss, so closing by back key or touch outside also sends
	 * onDialogHide, possibly after hide() already sent one.
	 */
	protected void onStop() {
		if (onDialogDisplayListener != null) {
			onDialogDisplayListener.onDialogHide();
		}
		super.onStop();
	}

	/**
	 * Null until set, and every use checks for null, so the listener is optional.
	 */
	private OnDialogDisplayListener onDialogDisplayListener;

	public FoxConfirmDialog setOnDialogDisplayListener(
			OnDialogDisplayListener onDialogDisplayListener) {
		this.onDialogDisplayListener = onDialogDisplayListener;
		return this;
	}

	public static interface OnDialogDisplayListener {
		void onDialogShow();

		void onDialogHide();
	}

	/**
	 * Reveals the edit field and returns it, letting the caller prefill it or read it in the
	 * positive callback.
	 */
	public EditText setEditTextVisbile() {
		etMessage.setVisibility(View.VISIBLE);
		return etMessage;
	}

	/**
	 * Reveals the icon header; fill it through getIconImageView, getIconDescriptionView or
	 * getAvatarIcon.
	 */
	public void setHasIconLayoutVisbile() {
		hasIconLayout.setVisibility(View.VISIBLE);
	}

	public ImageView getIconImageView() {
		return imgIcon;
	}

	public TextView getIconDescriptionView() {
		return tvDesc;
	}

	/**
	 * Reserves that many lines so the dialog keeps its height when the text is short.
	 */
	public void setTextViewContentMinLines(int num) {
		tvContent.setMinLines(num);
	}

	public void hideContentTextView() {
		tvContent.setVisibility(View.GONE);
	}

	/**
	 * Swaps the header image: the avatar view shows and imgIcon is removed from the layout.
	 */
	public void showAvatarImg() {
		avatarIcon.setVisibility(View.VISIBLE);
		imgIcon.setVisibility(View.GONE);
	}

	public ImageView getAvatarIcon() {
		return avatarIcon;
	}

}
