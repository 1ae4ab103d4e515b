/*
 * Popup holding a date picker seeded with today's date, with one spinner column hidden by locale.
 * Confirm reports the chosen year, zero-based month and day to an optional listener and closes;
 * cancel or a tap on the backdrop only closes. getView must run before setDate, because getView is
 * where the picker is looked up.
 */
package cn.teldebex.xiaoxin.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.utils.PopupWindowHelper;

import java.util.Calendar;
import java.util.Locale;

public class MDatePickerPop extends PopupWindowHelper {

	private LinearLayout llDialog;
	private Button btnPositive, btnNegative;
	private OnDateChangeListener changeListener;
	private TextView tvTitle;
	private Context context;
	private DatePicker datepicker;

	/**
	 * Re-initialises the picker with each new date and passes itself again, so later changes keep
	 * reaching this same listener.
	 */
	private DatePicker.OnDateChangedListener onDateChangedListener = new DatePicker.OnDateChangedListener() {

		@Override
		public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				datepicker.init(year, monthOfYear, dayOfMonth, onDateChangedListener);
		}
	};

	public MDatePickerPop(Context context, View v) {
		super(context, v);
	}

	@SuppressWarnings("deprecation")
	private void initDate(int year, int month, int day) {
		datepicker.init(year, month, day, onDateChangedListener);
	}

	/**
	 * Month is zero-based as in Calendar, e.g. 0 for January; the picker must already exist from
	 * getView.
	 */
	public void setDate(int year, int month, int day) {
		datepicker.updateDate(year, month, day);
	}

	/**
	 * Today's date in the default time zone, e.g. March 5 yields month 2 and day 5.
	 */
	private void initCalendar() {
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		initDate(year, month, day);
	}

	public void setOnDateChangeListener(OnDateChangeListener changeListener) {
		this.changeListener = changeListener;
	}

	@Override
	public View getView() {
		View view = View.inflate(mContext, R.layout.date_picker_dialog, null);
		llDialog = (LinearLayout) view.findViewById(R.id.dialog);
		tvTitle = (TextView) view.findViewById(R.id.dialog_title);
		datepicker = (DatePicker) view.findViewById(R.id.datepicker);
		btnNegative = (Button) view.findViewById(R.id.dialog_button_negative);
		btnPositive = (Button) view.findViewById(R.id.dialog_button_positive);
		// 初始化日期
		initCalendar();

		// 根据语言隐藏日期选择器中的一列
		if (Locale.getDefault().getLanguage().equals(Locale.CHINA.getLanguage()) || Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage())) {

			// Assumes the picker's first child wraps a LinearLayout of spinner columns; Chinese
			// locales hide column 0, all others column 2.
			LinearLayout llFirst = (LinearLayout) ((ViewGroup) datepicker.getChildAt(0)).getChildAt(0);  
			llFirst.getChildAt(0).setVisibility(View.GONE);  
		} else {

			LinearLayout llFirst = (LinearLayout) ((ViewGroup) datepicker.getChildAt(0)).getChildAt(0);  
			llFirst.getChildAt(2).setVisibility(View.GONE);  
		}
		btnNegative.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		btnPositive.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With no listener set, confirm only closes the popup.
				if (changeListener != null) {
					// Clearing focus commits a value still being typed into a spinner before the
					// getters read it.
					datepicker.clearFocus();
					changeListener.onChange(datepicker.getYear(), datepicker.getMonth(), datepicker.getDayOfMonth());
				}
				dismiss();
			}
		});
		// Taps on the root that no child handles close the popup, like cancel.
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		return view;
	}

	@Override
	public void show() {
		// Shown over the parent with FILL_VERTICAL gravity and no offset, rather than as a
		// drop-down.
		popupWindow.showAtLocation(parent, Gravity.FILL_VERTICAL, 0, 0);
	}

	// 对选择时间进行监听的接口
	public interface OnDateChangeListener {
		/**
		 * moth receives the picker's zero-based month.
		 */
		public void onChange(int year, int moth, int day);
	}

}
