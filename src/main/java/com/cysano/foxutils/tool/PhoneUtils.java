/*
 * Static helpers for the window size in pixels, playing an audio file, and reading a photo's EXIF
 * rotation.
 */
package com.cysano.foxutils.tool;

import android.app.Activity;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.util.DisplayMetrics;

import java.io.IOException;

/**
 * 手机相关的工具类
 */
public class PhoneUtils {

	/**
	 * 窗口宽度(像素)
	 */
	public static int getWindowWidth(Activity activity) {
		return getMetrics(activity).widthPixels;
	}

	/**
	 * 窗口高度(像素)
	 */
	public static int getWindowHeight(Activity activity) {
		return getMetrics(activity).heightPixels;
	}

	private static DisplayMetrics getMetrics(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		// Fills a new DisplayMetrics from the activity's default display on every call.
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}

	/**
	 * 用给定的播放器从头播放音频文件
	 */
	public static void playAudio(MediaPlayer mediaPlayer, String path)
			throws IOException {
		// Reset returns the player to its idle state, so a new data source can be set even if it
		// has played before; prepare blocks until playback is ready.
		mediaPlayer.reset();
		mediaPlayer.setDataSource(path);
		mediaPlayer.prepare();
		mediaPlayer.start();
	}

	/**
	 * 读取照片EXIF中的旋转角度：0、90、180或270
	 */
	public static int readPictureDegree(String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				// Any other orientation value, including flips or a missing tag, counts as 0.
				return 0;
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A file that cannot be read also gives 0.
			return 0;
		}
	}

}
