/*
 * Bitmap helpers: downloading and decoding from a URL, rounded-corner masking with optional
 * downscaling, proportional scaling, rotation, drawing an unattached view, and saving or loading
 * images in app-private storage, assets or a full file path. None of them recycles the input
 * bitmap. Failures return null or false, or surface as the declared IOException, depending on the
 * method.
 */
package com.cysano.foxutils.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 位图工具类
 */
public class BitmapUtils {

	/**
	 * 下载网络图片，失败时返回null
	 */
	public static Bitmap download(String url) {
		HttpURLConnection conn = null;
		InputStream in = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Any 2xx status passes, e.g. 200 or 204, while a 3xx or 404 returns null; this is
			// blocking network I/O, so call it off the main thread.
			if (conn.getResponseCode() / 100 != 2) {
				return null;
			}
			in = conn.getInputStream();
			// decodeStream returns null when the bytes are not an image, so null also means
			// undecodable content.
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 圆角图片
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// The canvas starts fully transparent and the rounded rectangle serves as the mask; SRC_IN
		// then keeps bitmap pixels only where the mask is opaque, which leaves transparent corners
		// in the ARGB_8888 output.
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(new RectF(rect), roundPx, roundPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * 按比例缩小到不超过maxWidth×maxHeight后再做圆角；没有超过时只做圆角
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx,
			int maxWidth, int maxHeight) {
		// The smaller ratio keeps the aspect ratio, e.g. 400x200 into 100x100 gives min(0.25, 0.5)
		// = 0.25 and so 100x50; a ratio of 1 or more skips scaling, so images are never enlarged.
		// max(1, ...) keeps a side from rounding to 0.
		float scale = Math.min((float) maxWidth / bitmap.getWidth(),
				(float) maxHeight / bitmap.getHeight());
		if (scale < 1) {
			bitmap = Bitmap.createScaledBitmap(bitmap,
					Math.max(1, Math.round(bitmap.getWidth() * scale)),
					Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
		}
		return getRoundedCornerBitmap(bitmap, roundPx);
	}

	/**
	 * 按宽度等比例缩放
	 */
	public static Bitmap zoomByWidth(Bitmap bitmap, int width) {
		// For example, 400x300 at width 200 gives height 150; a width above the original enlarges
		// the image.
		int height = Math.max(1,
				Math.round((float) bitmap.getHeight() * width / bitmap.getWidth()));
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * 绕中心旋转degree度
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int degree) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		// createBitmap fits the rotated bounds, so a 90 degree turn swaps width and height.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
	}

	/**
	 * 节省内存的解码参数：RGB_565
	 */
	public static BitmapFactory.Options unOomOpts() {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// RGB_565 uses 2 bytes per pixel against 4 for ARGB_8888, but it has no alpha channel.
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		return opts;
	}

	/**
	 * 把没有显示的控件按自身大小绘制成图片
	 */
	public static Bitmap convertViewToBitmap(View view) {
		// UNSPECIFIED lets the view pick its own size; layout must run before draw or the view has
		// no bounds, and max(1, ...) avoids a zero-sized createBitmap, which throws.
		int spec = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		view.measure(spec, spec);
		int width = Math.max(1, view.getMeasuredWidth());
		int height = Math.max(1, view.getMeasuredHeight());
		view.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	public static Drawable bitmapToDrawable(Bitmap bitmap) {
		return new BitmapDrawable(null, bitmap);
	}

	/**
	 * 从应用私有目录读取图片(与persistImage对应)
	 */
	public static Bitmap loadBitmap(Context context, String fileName)
			throws FileNotFoundException {
		InputStream in = context.openFileInput(fileName);
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 把图片以JPEG保存到应用私有目录
	 */
	public static void persistImage(Context context, String fileName,
			Bitmap bitmap, int quality) throws IOException {
		FileOutputStream out = context.openFileOutput(fileName,
				Context.MODE_PRIVATE);
		try {
			// JPEG has no alpha, so transparent areas do not survive; MODE_PRIVATE replaces any
			// existing file of that name.
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			out.flush();
		} finally {
			out.close();
		}
	}

	/**
	 * 读取完整路径的图片文件
	 */
	public static Bitmap loadBitmapFromSdCard(Context context, String path)
			throws FileNotFoundException {
		if (path == null || !new File(path).isFile()) {
			throw new FileNotFoundException(path);
		}
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * 读取assets中的图片，不存在时抛出FileNotFoundException
	 */
	public static Bitmap loadBitmapFromAssets(Context context, String fileName)
			throws IOException {
		InputStream in = context.getAssets().open(fileName);
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
	}

	/**
	 * 把图片保存为path目录下的fileName，名字以.png结尾时存为PNG，否则存为JPEG。
	 * 
	 * @return 是否保存成功
	 */
	public static boolean persistImageToSdCard(String path, String fileName,
			Bitmap bitmap) {
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// The check ignores case, so a.PNG is saved as PNG; PNG is lossless and ignores the
		// quality of 100.
		Bitmap.CompressFormat format = fileName.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG
				: Bitmap.CompressFormat.JPEG;
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(new File(dir, fileName));
			return bitmap.compress(format, 100, out);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
