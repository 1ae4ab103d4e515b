/*
 * Dialog showing an adapter-backed list under a title, with three role checkboxes (teacher,
 * student, parent) whose states are copied into boolean flags. show() starts a spinning loading
 * image. flush() posts a message to an inner Handler, which later stops the spinner, refreshes the
 * adapter and swaps the placeholder title for the real one. The positive button hides the dialog
 * only when at least one role is ticked, passing the three flags to the display listener;
 * otherwise it shows a warning toast. Both buttons stay hidden until their listener setter is
 * called, and each setter returns this for chaining.
 */
package cn.teldebex.xiaoxin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.widget.FoxToast;

import com.cysano.foxutils.tool.PhoneUtils;

import java.lang.ref.WeakReference;

/**
 * 显示ListView的按钮Dialog
 * 
 */
public class AdminFoxListViewDialog extends Dialog {
	/**
	 * 已刷新数据
	 */
	public static final int VIEW_STATE_DATA_FLUSHED = 0;
	private LinearLayout llDialog;
	private TextView tvTitle;
	private Button btnNegative;
	private Button btnPositive;
	private ListView lvContent;
	private ImageView ivLoading;
	private Animation animLoading;
	/**
	 * The real title, shown only when loading ends or show(false) is used; the int-title
	 * constructor first shows the loading string instead.
	 */
	private String title;
	private BaseAdapter adapter;
	private Context context;
	// 老师
	private CheckBox teacherBox;
	// 学生
	private CheckBox studentBox;
	// 家长
	private CheckBox parentBox;

	/**
	 * Changed only by the checkbox listeners set in the constructor and all start false, so the
	 * positive button warns until a box is toggled on.
	 */
	private boolean hasTeacher = false;
	private boolean hasParent = false;
	private boolean hasStudent = false;

	// handler
	private MyHandler dialogHandler = new MyHandler(this);

	private OnDialogDisplayListener onDialogDisplayListener;

	/**
	 * Base constructor that the public constructors chain to: inflates admin_dialog_listview,
	 * looks up the views, fixes the dialog width and wires the checkbox listeners.
	 */
	private AdminFoxListViewDialog(Context context) {
		super(context, R.style.FoxDialog);
		setCanceledOnTouchOutside(true);
		setContentView(R.layout.admin_dialog_listview);
		this.context = context;
		llDialog = (LinearLayout) findViewById(R.id.dialog);
		tvTitle = (TextView) findViewById(R.id.dialog_title);
		btnNegative = (Button) findViewById(R.id.dialog_button_negative);
		btnPositive = (Button) findViewById(R.id.dialog_button_positive);
		lvContent = (ListView) findViewById(R.id.dialog_listview);
		teacherBox = (CheckBox) findViewById(R.id.notifacation_receiver_checkbox_teacher);
		studentBox = (CheckBox) findViewById(R.id.notifacation_receiver_checkbox_student);
		parentBox = (CheckBox) findViewById(R.id.notifacation_receiver_checkbox_parent);
		int margin = context.getResources().getDimensionPixelSize(
				R.dimen.dialog_margin);
		// Width is the window width minus the margin on both sides, e.g. a 720 px window and a 24
		// px margin give 672 px; the context must be an Activity, or this cast throws
		// ClassCastException.
		int width = PhoneUtils.getWindowWidth((Activity) context) - margin * 2;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		llDialog.setLayoutParams(params);
		ivLoading = (ImageView) findViewById(R.id.dialog_loading);
		animLoading = AnimationUtils.loadAnimation(context, R.anim.circle);

		// Buttons stay hidden until setOnPositiveButtonClickListener or
		// setOnNegativeButtonClickListener makes them visible.
		btnPositive.setVisibility(View.GONE);
		btnNegative.setVisibility(View.GONE);
		lvContent.setVisibility(View.VISIBLE);
		teacherBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						hasTeacher = isChecked;
					}
				});
		studentBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						hasStudent = isChecked;
					}
				});
		parentBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						hasParent = isChecked;
					}
				});
	}

	/**
	 * Unlike the one-argument constructor, this and the theme constructor inflate no layout and
	 * look up no views, so the view fields stay null.
	 */
	private AdminFoxListViewDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	private AdminFoxListViewDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * 
	 * @param context
	 *            上下文对象
	 * @param titleId
	 *            标题ID
	 * @param adapter
	 *            ListView 列表适配器
	 */
	public AdminFoxListViewDialog(Context context, int titleId,
			BaseAdapter adapter) {
		// Chains with the resolved title, then shows the loading string; the stored title replaces
		// it only through loadDataSuccess or show(false).
		this(context, context.getString(titleId), adapter);
		this.tvTitle.setText(R.string.loading);
	}

	/**
	 * 
	 * @param context
	 *            上下文对象
	 * @param title
	 *            标题
	 * @param adapter
	 *            ListView 列表适配器
	 */
	public AdminFoxListViewDialog(Context context, String title,
			BaseAdapter adapter) {
		this(context);
		this.title = title;
		// With a null adapter the list gets none, and the adapter refresh in loadDataSuccess and
		// notifyDataSetChanged is skipped.
		if (adapter != null) {
			this.adapter = adapter;
			lvContent.setAdapter(adapter);
		}
	}

	/**
	 * 经过这里显示或者隐藏确定按钮
	 * 
	 * @param onPositiveButtonClickListener
	 * @return
	 */
	public AdminFoxListViewDialog setOnPositiveButtonClickListener(
			final android.content.DialogInterface.OnClickListener onPositiveButtonClickListener) {
		btnPositive.setVisibility(View.VISIBLE);
		btnPositive.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The caller's listener runs first, with which set to 0, before the role check, so
				// it fires even when no role is ticked and the dialog stays open.
				onPositiveButtonClickListener.onClick(
						AdminFoxListViewDialog.this, 0);
				// Flags go to onDialogHide in teacher, parent, student order, matching its hasTea,
				// hasPar, hasStu parameters.
				if (hasParent || hasStudent || hasTeacher) {
					if (onDialogDisplayListener != null) {
						onDialogDisplayListener.onDialogHide(hasTeacher,
								hasParent, hasStudent);
					}
					AdminFoxListViewDialog.this.hide();
				} else {
					FoxToast.showWarning(context,
							R.string.view_publish_no_roles, Toast.LENGTH_LONG);
				}
			}
		});
		return this;
	}

	/**
	 * 经过这里显示或者隐藏取消按钮
	 * 
	 * @param onNegativeButtonClickListener
	 * @return
	 */
	public AdminFoxListViewDialog setOnNegativeButtonClickListener(
			final android.content.DialogInterface.OnClickListener onNegativeButtonClickListener) {
		btnNegative.setVisibility(View.VISIBLE);
		btnNegative.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Hides before calling back; hide() is not overridden here, so this path sends no
				// onDialogHide to the display listener.
				AdminFoxListViewDialog.this.hide();
				onNegativeButtonClickListener.onClick(
						AdminFoxListViewDialog.this, 0);
			}
		});

		return this;
	}

	public BaseAdapter getAdapter() {
		return adapter;
	}

	/**
	 * 结束更新时调用
	 */
	private void loadDataSuccess() {
		// Ends the loading state started by show() or showLoadingView(): stops and removes the
		// spinner, refreshes rows and puts back the stored title.
		ivLoading.clearAnimation();
		ivLoading.setVisibility(View.GONE);
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		tvTitle.setText(title);
	}

	/**
	 * 显示加载状态
	 */
	public void showLoadingView() {
		ivLoading.setVisibility(View.VISIBLE);
		ivLoading.startAnimation(animLoading);
	}

	/**
	 * Posts a message instead of calling loadDataSuccess directly, so the view changes run on the
	 * Handler's Looper thread rather than on the caller's thread.
	 */
	public void flush() {
		dialogHandler.sendEmptyMessage(VIEW_STATE_DATA_FLUSHED);
	}

	/**
	 * The spinner keeps turning until flush() is handled; the listener is told before the window
	 * appears.
	 */
	public void show() {
		ivLoading.setVisibility(View.VISIBLE);
		ivLoading.startAnimation(animLoading);
		if (onDialogDisplayListener != null) {
			onDialogDisplayListener.onDialogShow();
		}
		super.show();
	}

	/**
	 * 自提供
	 * 
	 * @param isShow
	 */
	public void show(boolean isShow) {
		// false skips the spinner and shows the stored title at once, for data already loaded; the
		// display listener still gets onDialogShow.
		if (isShow) {
			show();
		} else {
			tvTitle.setText(title);
			if (onDialogDisplayListener != null) {
				onDialogDisplayListener.onDialogShow();
			}
			super.show();
		}
	}

	public AdminFoxListViewDialog setOnDialogDisplayListener(
			OnDialogDisplayListener onDialogDisplayListener) {
		this.onDialogDisplayListener = onDialogDisplayListener;
		return this;
	}

	/**
	 * In this class onDialogHide is sent only from the positive button, after a role check passes.
	 */
	public static interface OnDialogDisplayListener {
		void onDialogShow();

		void onDialogHide(boolean hasTea, boolean hasPar, boolean hasStu);
	}

	/**
	 * 更新内容
	 */
	public void notifyDataSetChanged() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		lvContent.setOnItemClickListener(onItemClickListener);
	}

	/**
	 * 内部Handler
	 * 
	 */
	static class MyHandler extends Handler {

		/**
		 * Weak so a queued message does not keep the dialog alive; if it has been collected, the
		 * message is dropped.
		 */
		WeakReference<AdminFoxListViewDialog> reference;

		public MyHandler(AdminFoxListViewDialog dialog) {
			reference = new WeakReference<AdminFoxListViewDialog>(dialog);
		}

		@Override
		public void handleMessage(Message msg) {
			AdminFoxListViewDialog dialog = reference.get();
			switch (msg.what) {
			// Only this code is acted on; every message then also goes to the base handleMessage.
			case VIEW_STATE_DATA_FLUSHED:
				if (dialog != null) {
					dialog.loadDataSuccess();
				}
				break;
			}
			super.handleMessage(msg);
		}

	}

}
