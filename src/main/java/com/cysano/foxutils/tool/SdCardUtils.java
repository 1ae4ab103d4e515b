package com.cysano.foxutils.tool;

import android.os.Environment;

/**
 * SD卡工具类
 */
public class SdCardUtils {

	public static boolean isSdCardExist() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * SD卡根目录，以"/"结尾
	 */
	public static String getSdCardPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/";
	}

	/**
	 * 把相对SD卡根目录的路径补全为完整路径；已经是SD卡下的完整路径则不变
	 */
	public static String foarmatSdCardPath(String path) {
		String root = getSdCardPath();
		if (path.startsWith(root)) {
			return path;
		}
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		return root + path;
	}

}
