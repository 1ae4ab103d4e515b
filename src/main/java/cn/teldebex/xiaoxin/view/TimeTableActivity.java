/*
 * Shows the user's timetable web page in a WebView for one date, which starts as today and can be
 * changed from a date picker opened by tapping the header title. onCreate sets up the WebView,
 * loads the page for today and wires the title. Picking a date updates the title, stores the date
 * in mYear, mMonth and mDay, and reloads the page. The page client shows the loading box and
 * disables the title while a page loads, so the picker cannot be opened mid-load.
 */
package cn.teldebex.xiaoxin.view;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.dialog.MDatePickerPop;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.utils.JsCallbackInterface;
import cn.teldebex.xiaoxin.widget.HeaderView;

import com.cysano.foxutils.tool.HttpUtils;
import com.tencent.stat.StatService;

import java.lang.reflect.InvocationTargetException;
import java.util.Calendar;

public class TimeTableActivity extends FoxIocActivity {

	String url;
	String uid;

	@ViewInject(id = R.id.webview)
	private WebView mWebView;
	@ViewInject(id = R.id.loading_box)
	private View vLoading;
	@ViewInject(id = R.id.loading)
	private ProgressBar ivLoading;

	private HeaderView headerView;
	private String webTitle;

	@Inject
	private HttpUtils httpUtils;

	MDatePickerPop mDatePickerDiaolg;

	/**
	 * Date of the page last requested. The month is zero-based as Calendar gives it, and every
	 * call to getDate() resets all three to today.
	 */
	private int mYear = 0;
	private int mMonth = 0;
	private int mDay = 0;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.time_table);

		uid = AppContext.getInstance().getHost().getId();
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.setWebViewClient(new MyWebViewClient());
		// getDate() here also stores today in the date fields, before the picker ever exists.
		mWebView.loadUrl(getUrl(getDate()));
		// Scripts in the loaded page reach the JsCallbackInterface as a global object named
		// "serverinfo".
		mWebView.addJavascriptInterface(new JsCallbackInterface(this),
				"serverinfo");
		mWebView.getSettings().setSavePassword(false);

		vLoading.setVisibility(View.VISIBLE);

		headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);

		Drawable rightDrawable = getResources().getDrawable(
				R.drawable.icon_arrow_bottom_gray_small);
		rightDrawable.setBounds(new Rect(0, 0, rightDrawable
				.getIntrinsicWidth(), rightDrawable.getIntrinsicHeight()));
		headerView.getTitleTv().setCompoundDrawables(null, null, rightDrawable,
				null);
		headerView.setTitle(getString(R.string.time_table) + "(" + getDate()
				+ ")");
		headerView.getTitleTv().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The picker is built on the first tap and reused, so its listener is attached
				// only once.
				if (mDatePickerDiaolg == null) {
					mDatePickerDiaolg = new MDatePickerPop(
							TimeTableActivity.this, headerView.getTitleTv());
					mDatePickerDiaolg
							.setOnDateChangeListener(new MDatePickerPop.OnDateChangeListener() {

								@Override
								public void onChange(int year,
										int monthOfYear, int dayOfMonth) {
									// The title and the new URL both use the picked values,
									// formatted by the same getDate overload.
									headerView.getTitleTv().setText(getString(R.string.time_table) + "(" + getDate(year,monthOfYear,dayOfMonth)+ ")");
									mYear = year;
									mMonth = monthOfYear;
									mDay = dayOfMonth;
									mWebView.loadUrl(getUrl(getDate(year,monthOfYear,dayOfMonth)));
								}
							});
				}
				// Each opening seeds the picker with the date last shown.
				mDatePickerDiaolg.setDate(mYear, mMonth, mDay);
				mDatePickerDiaolg.show();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				// Calls WebView.onPause through reflection. Any reflection failure is only
				// printed, and finish() still runs.
				Class.forName("android.webkit.WebView")
						.getMethod("onPause", (Class[]) null)
						.invoke(mWebView, (Object[]) null);
			} catch (IllegalArgumentException e1) {
				e1.printStackTrace();
			} catch (SecurityException e1) {
				e1.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			finish();
		}
		// The back key is still handed to the superclass after finish().
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		StatService.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		StatService.onResume(this);
		super.onResume();
	}

	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return getClass();
	}

	private String getUrl(String date) {
		// Logs the same URL it returns, built from the HttpUtils host plus "xiaoxun/", the user id
		// and the date.
		Log.e("date", Constants.buildLoadTimeWebUrl(
				httpUtils.getHost() + "xiaoxun/", uid, date));
		return Constants.buildLoadTimeWebUrl(
				httpUtils.getHost() + "xiaoxun/", uid, date);
	}

	/**
	 * Takes a zero-based month and returns year-MM-dd with two-digit month and day. For example,
	 * month 8 and day 9 become monthNumber 9 and the text "-09-09" after the year.
	 */
	private String getDate(int year, int month, int day) {
		int monthNumber = month + 1;

		String monthStr = monthNumber + "";
		String dayStr = day + "";
		if (monthNumber < 10) {
			monthStr = "0" + monthNumber;
		}
		if (day < 10) {
			dayStr = "0" + day;
		}

		return year + "-" + monthStr + "-" + dayStr;
	}

	private String getDate() {
		Calendar c = Calendar.getInstance();
		// Unlike the three-argument overload, this one changes state by storing today in the date
		// fields.
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		return getDate(mYear, mMonth, mDay);
	}

	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Runs when loading ends. It hides the spinner and lets the title open the picker
			// again.
			vLoading.setVisibility(View.GONE);
			headerView.getTitleTv().setEnabled(true);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Runs when any load begins, including a reload after a date change.
			vLoading.setVisibility(View.VISIBLE);
			headerView.getTitleTv().setEnabled(false);
		}
	}

}
