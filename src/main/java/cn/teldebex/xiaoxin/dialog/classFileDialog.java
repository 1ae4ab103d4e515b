/*
 * Shows a titled dialog with a list filled by a caller-supplied BaseAdapter and positive and
 * negative buttons. The public constructor first runs the private context constructor, which
 * inflates the layout, finds the views and sets the dialog width. It then attaches the adapter.
 * Each button listener hides the dialog before calling the caller's DialogInterface listener, so
 * the dialog can be shown again afterwards.
 */
package cn.teldebex.xiaoxin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.teldebex.xiaoxin.R;

import com.cysano.foxutils.tool.PhoneUtils;

public class classFileDialog  extends Dialog {
	private Button btnPositive, btnNegative;
	private TextView tvTitle;
	private ListView lvContent;
	private BaseAdapter adapter;
	private LinearLayout llDialog;

	/**
	 * 数据刷新成功
	 */
	public static final int VIEW_STATE_DATA_FLUSHED = 0;

	private classFileDialog(Context context) {
		super(context, R.style.FoxDialog);
		setCanceledOnTouchOutside(true);
		setContentView(R.layout.class_file_dialog);
		llDialog = (LinearLayout) findViewById(R.id.dialog);
		tvTitle = (TextView) findViewById(R.id.dialog_title);
		btnNegative = (Button) findViewById(R.id.dialog_button_negative);
		btnPositive = (Button) findViewById(R.id.dialog_button_positive);
		lvContent = (ListView) findViewById(R.id.dialog_listview);
		int margin = context.getResources().getDimensionPixelSize(R.dimen.dialog_margin);
		// The context is cast to Activity, so passing an application or service context throws
		// ClassCastException here.
		int windowWdith = PhoneUtils.getWindowWidth((Activity) context);
		// For example, a 1080 px window with a 40 px margin gives a 1000 px wide dialog, centred
		// by the equal margins; height wraps the content.
		int dialogWidth = windowWdith - 2 * margin;
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dialogWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
		llDialog.setLayoutParams(lp);
	}

	public classFileDialog(Context context, BaseAdapter adapter) {
		this(context);
		// With a null adapter the list stays empty, getAdapter returns null and
		// notifyDataSetChanged does nothing.
		if (adapter != null) {
			this.adapter = adapter;
			lvContent.setAdapter(adapter);
		}
	}

	/**
	 * These two constructors skip the layout setup, so every view field stays null and any setter
	 * would throw NullPointerException.
	 */
	private classFileDialog(Context context, int theme) {
		super(context, theme);
	}

	private classFileDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	/**
	 * @description 确定按钮事件监听器
	 */
	public void setOnPositiveButtonClickListener(final android.content.DialogInterface.OnClickListener onPositiveButtonClickListener) {
		// The positive button becomes visible only once a listener is set; the negative button's
		// visibility is left as the layout defines it.
		btnPositive.setVisibility(View.VISIBLE);
		btnPositive.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				// hide() keeps the dialog attached to its window, so the same instance can be
				// shown again later.
				classFileDialog.this.hide();
				// The which argument is always VIEW_STATE_DATA_FLUSHED (0), not
				// DialogInterface.BUTTON_POSITIVE, so callers cannot tell the buttons apart by it.
				onPositiveButtonClickListener.onClick(classFileDialog.this, VIEW_STATE_DATA_FLUSHED);
			}
		});
	}

	/**
	 * @description 取消按钮事件监听器
	 */
	public void setOnNegativeButtonClickListener(final android.content.DialogInterface.OnClickListener onNegativeButtonClickListener) {
		btnNegative.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				classFileDialog.this.hide();
				onNegativeButtonClickListener.onClick(classFileDialog.this, VIEW_STATE_DATA_FLUSHED);
			}
		});
	}

	/**
	 * @description 获取适配器
	 */
	public BaseAdapter getAdapter() {
		return adapter;
	}

	/**
	 * @description 通知适配器数据改变
	 */
	public void notifyDataSetChanged() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * @description 列表项单击事件监听器
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		lvContent.setOnItemClickListener(onItemClickListener);
	}

	public void setTitle(String title) {
		tvTitle.setText(title);
	}
}
