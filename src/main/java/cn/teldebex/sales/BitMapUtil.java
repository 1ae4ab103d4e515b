/*
 * Two-pass decode: first only the bounds, then the pixels at a power-of-two sample size.
 */
package cn.teldebex.sales;

import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

/**
 * Shows a picked picture file in an ImageView, decoded at a reduced size.
 */
public class BitMapUtil {

	private static final int MAX_SIDE = 480;

	public static void setBitMap(String path, ImageView imageView) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// Doubles the sample until both sides fit within 480; e.g. 2000x1500 needs 8, giving about
		// 250x187.
		while (options.outWidth / sample > MAX_SIDE || options.outHeight / sample > MAX_SIDE) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		imageView.setImageBitmap(BitmapFactory.decodeFile(path, options));
		imageView.setVisibility(View.VISIBLE);
	}
}
