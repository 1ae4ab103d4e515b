/*
 * Shows colored toast messages through one shared, lazily created instance that holds a single
 * inflated layout. Each public method ensures that instance exists, sets the box background to
 * blue, red or orange, then hands off to makeToast, or to toast for the bottom variant. makeToast
 * sets the text, pads and widens the layout to the screen width, and places it at the top, at the
 * given y or by default at the header height. A null context makes every method do nothing.
 */
package cn.teldebex.xiaoxin.widget;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.teldebex.xiaoxin.R;

import com.cysano.foxutils.data.StringUtils;

public class FoxToast {

	/**
	 * Read by makeToast as the default top offset when y is -1; refreshed each time the instance
	 * is constructed.
	 */
	private static float headerHeight;

	/**
	 * 当前自定义Toast 实例
	 */
	private static FoxToast foxToast;

	private View view;// 自定义Toast布局
	private TextView tvContent;// Toast内容
	private LinearLayout llBox;

	/**
	 * 私有构造器
	 */
	private FoxToast(final Context context) {
		// Reads the header height as a dimension, in pixels.
		headerHeight = context.getResources().getDimension(
				R.dimen.widget_header_height_dimen);

		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.widget_toast,
					null);
		}

		if (tvContent == null) {
			llBox = (LinearLayout) view.findViewById(R.id.widget_toast);
			tvContent = (TextView) view.findViewById(R.id.widget_toast_content);
		}
		if (llBox == null) {
			llBox = (LinearLayout) view.findViewById(R.id.widget_toast);
		}
	}

	/**
	 * Creates the shared instance at most once, from the application context so it does not hold a
	 * caller's activity. A null context creates nothing, which is why each caller checks the
	 * context again.
	 */
	private static void getInstance(Context context) {
		if (context != null) {
			if (foxToast == null) {
				foxToast = new FoxToast(context.getApplicationContext());
			}
		}
	}

	/**
	 * Unlike makeToast, this places the toast at the bottom, stretched horizontally with no
	 * offset, and sets the text without converting it to a String.
	 */
	private static void toast(Context context, CharSequence text, int duration) {
		getInstance(context);
		if (context != null) {
			foxToast.tvContent.setText(text); // 非资源Id
			Toast toast = new Toast(context);
			toast.setDuration(duration);
			toast.setView(foxToast.view);
			toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.BOTTOM, 0, 0);
			toast.show();
		}
	}

	/**
	 * 显示蓝色toast提示
	 *
	 * @param context
	 *            上下文对象
	 * @param text
	 *            提示文本信息，使用String类型
	 * @param duration
	 *            显示时间
	 */
	public static void showToast(Context context, CharSequence text,
			int duration) {
		getInstance(context);

		// Text that StringUtils.isEmpty flags is dropped with no toast shown.
		if (context != null && StringUtils.isEmpty(text) == false) {
			foxToast.llBox.setBackgroundColor(context.getResources().getColor(
					R.color.blue));
			// x 0 with y -1 puts the toast at the left edge, just below the header.
			makeToast(context, 0, -1, text.toString(), duration);
		}

	}

	/**
	 * 显示蓝色toast提示
	 *
	 * @param context
	 *            上下文对象
	 * @param resource
	 *            提示文本，输入资源Id
	 * @param duration
	 *            显示时间
	 */
	public static void showToast(Context context, int resource, int duration) {
		getInstance(context);
		if (context != null) {
			// Resolves the string resource first; an id with no string behind it throws
			// Resources.NotFoundException.
			String text = context.getString(resource); // 资源Id
			foxToast.llBox.setBackgroundColor(context.getResources().getColor(
					R.color.blue));
			makeToast(context, 0, -1, text, duration);
		}

	}

	/**
	 * 显示不带表情的红色toast提示(使用默认高度)
	 *
	 * @param context
	 *            上下文对象
	 * @param text
	 *            提示文本，使用String类型
	 * @param duration
	 *            显示时间
	 */
	public static void showException(Context context, CharSequence text,
			int duration) {

		getInstance(context);

		if (context != null && StringUtils.isEmpty(text) == false) {
			foxToast.llBox.setBackgroundColor(context.getResources().getColor(
					R.color.red));
			makeToast(context, 0, -1, text.toString(), duration);
		}
	}

	/**
	 * 显示不带表情的红色toast提示
	 *
	 * @param context
	 *            上下文对象
	 * @param x
	 *            红色框x坐标
	 * @param y
	 *            红色框y坐标
	 * @param text
	 *            提示文本，使用String类型
	 * @param duration
	 *            显示时间
	 */
	public static void showExceptionAtLocation(Context context, int x, int y,
			CharSequence text, int duration) {

		getInstance(context);

		if (context != null && StringUtils.isEmpty(text) == false) {
			foxToast.llBox.setBackgroundColor(context.getResources().getColor(
					R.color.red));
			makeToast(context, x, y, text.toString(), duration);
		}
	}

	/**
	 * 显示不带表情的红色toast提示
	 *
	 * @param context
	 *            上下文对象
	 * @param text
	 *            提示文本，使用String类型
	 * @param duration
	 *            显示时间
	 */
	public static void showExceptionAtBottom(Context context, CharSequence text,
			int duration) {
		getInstance(context);
		if (context != null) {
			foxToast.llBox.setBackgroundColor(context.getResources().getColor(
					R.color.red));
			// This variant skips the empty-text check and shows at the bottom through toast rather
			// than makeToast.
			toast(context, text, duration);
		}
	}

	/**
	 * 显示不带表情的红色toast提示
	 *
	 * @param context
	 *            上下文对象
	 * @param resource
	 *            提示文本，输入资源Id
	 * @param duration
	 *            显示时间
	 */
	public static void showException(Context context, int resource, int duration) {
		getInstance(context);
		if (context != null) {
			foxToast.llBox.setBackgroundColor(context.getResources().getColor(
					R.color.red));
			String text = context.getString(resource); // 资源Id
			makeToast(context, 0, -1, text, duration);
		}
	}

	/**
	 * 显示警告提示
	 *
	 * @param context
	 *            上下文对象
	 * @param text
	 *            提示文本，使用String类型
	 * @param duration
	 *            显示时间
	 */
	public static void showWarning(Context context, CharSequence text,
			int duration) {
		getInstance(context);
		if (context != null && StringUtils.isEmpty(text) == false) {
			foxToast.llBox.setBackgroundColor(context.getResources().getColor(
					R.color.orange_normal));
			makeToast(context, 0, -1, text.toString(), duration);
		}

	}

	/**
	 * 显示警告提示
	 *
	 * @param context
	 *            上下文对象
	 * @param resource
	 *            提示文本，输入资源Id
	 * @param duration
	 *            显示时间
	 */
	public static void showWarning(Context context, int resource, int duration) {
		getInstance(context);
		if (context != null) {
			// The background for the resource variant comes from R.color.bg_logout.
			foxToast.llBox.setBackgroundColor(context.getResources().getColor(
					R.color.bg_logout));
			String text = context.getString(resource); // 资源Id
			makeToast(context, 0, -1, text, duration);
		}
	}

	// 显示可在指定位置的toast框，蓝色
	public static void showToastAtLocation(Context cxt, float x, float y,
			int resId, int duration) {

		getInstance(cxt);
		if (cxt != null) {
			// Resolves the resource string, then uses the String overload, which sets the blue
			// background.
			showToastAtLocation(cxt, x, y, cxt.getString(resId), duration);
		}

	}

	// 显示可在指定位置的toast框，蓝色
	public static void showToastAtLocation(Context cxt, float x, float y,
			String str, int duration) {
		getInstance(cxt);
		if (cxt != null) {
			foxToast.llBox.setBackgroundColor(cxt.getResources().getColor(
					R.color.blue));
			makeToast(cxt, x, y, str, duration);
		}
	}

	/**
	 * The background color must already be set by the caller, because this method changes only
	 * padding, text, width and placement.
	 */
	private static void makeToast(Context cxt, float x, float y, String str,
			int duration) {
		if (cxt != null) {
			Toast toast = new Toast(cxt);
			toast.setDuration(duration);
			DisplayMetrics dm = cxt.getResources().getDisplayMetrics();

			// Only screens with density at most 2 get padding, density times 4 pixels. At 1.5 that
			// is 6 px on each side; at 3.0 the padding is left as it was.
			if (dm.density <= 2.0f) {
				int padding = (int) (dm.density * 4);
				foxToast.view.setPadding(padding, padding, padding, padding);
			}

			foxToast.tvContent.setText(str);
			// A minimum width equal to the screen width makes the box span the display.
			foxToast.view.setMinimumWidth(dm.widthPixels);
			toast.setView(foxToast.view);
			// A y of -1 stands for the default height. Any other y, and x, are truncated to whole
			// pixels from the top.
			if (y == -1)
				toast.setGravity(Gravity.TOP, (int) x, (int) headerHeight); // 显示不带表情的Toast，一般高度采用默认高度
			else
				toast.setGravity(Gravity.TOP, (int) x, (int) y); // 显示不带表情的Toast
			toast.show();
		}
	}
}
