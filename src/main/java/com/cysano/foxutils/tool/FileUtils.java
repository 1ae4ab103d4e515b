/*
 * File helpers: building slash-joined paths, reading and classifying extensions, creating,
 * deleting and sizing files, resolving a Uri to a path, opening a file in another app by MIME
 * type, and copying a stream to a file. getExt feeds both the extension checks and openFile's MIME
 * lookup, and openLocalFile wraps openFile so it logs instead of throwing.
 */
package com.cysano.foxutils.tool;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;

/**
 * 文件工具类
 */
public class FileUtils {

	public static final String TAG = "FoxUtils-FileUtils";

	private static final List<String> IMAGE_EXTS = Arrays.asList("jpg",
			"jpeg", "png", "gif", "bmp", "webp");

	private static final List<String> AUDIO_EXTS = Arrays.asList("amr",
			"mp3", "wav", "aac", "m4a", "ogg", "wma");

	/**
	 * 保存文件时每写入一块调用一次
	 */
	public interface OnFileSaveListener {
		/**
		 * @param value
		 *            这次写入的字节数
		 */
		void onFileSaving(long value);
	}

	/**
	 * 开始下载时调用一次
	 */
	public interface OnFileDownloadListener {
		/**
		 * @param value
		 *            文件总长度，未知时为-1
		 */
		void onFileDownloading(long value);
	}

	/**
	 * 用"/"连接各级目录，结果以"/"结尾，例如{"/sdcard/", "app", "audios"}为"/sdcard/app/audios/"
	 */
	public static String buildFilePath(String[] dirs) {
		StringBuilder builder = new StringBuilder();
		for (String dir : dirs) {
			// A slash is added only when the text so far does not end with one and the next part
			// does not start with one, e.g. {"a", "b"} gives a/b/; an empty array gives /.
			if (builder.length() > 0 && builder.charAt(builder.length() - 1) != '/'
					&& !dir.startsWith("/")) {
				builder.append('/');
			}
			builder.append(dir);
		}
		if (builder.length() == 0 || builder.charAt(builder.length() - 1) != '/') {
			builder.append('/');
		}
		return builder.toString();
	}

	public static String buildFileName(String[] dirs, String fileName) {
		return buildFilePath(dirs) + fileName;
	}

	/**
	 * 扩展名，不带点；没有扩展名时为空串
	 */
	public static String getExt(String fileName) {
		int dot = fileName.lastIndexOf('.');
		int slash = fileName.lastIndexOf('/');
		// A dot before the last slash belongs to a directory, so dir.v2/file gives an empty
		// string; archive.tar.gz gives gz, and name. gives an empty string.
		if (dot < 0 || dot < slash) {
			return "";
		}
		return fileName.substring(dot + 1);
	}

	/**
	 * 按扩展名判断是否为图片
	 */
	public static boolean isImage(String ext) {
		// The extension is expected without the dot, as getExt returns it, so .jpg does not match.
		return ext != null && IMAGE_EXTS.contains(ext.toLowerCase());
	}

	/**
	 * 按扩展名判断是否为音频
	 */
	public static boolean isAudio(String ext) {
		return ext != null && AUDIO_EXTS.contains(ext.toLowerCase());
	}

	public static boolean isFileExist(String path) {
		return path != null && new File(path).exists();
	}

	/**
	 * 创建文件及其上级目录，文件已存在时也返回true
	 */
	public static boolean createFile(String path) {
		File file = new File(path);
		// An existing directory at the path also counts as success.
		if (file.exists()) {
			return true;
		}
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		try {
			// A parent that could not be created shows up here as an IOException, which gives
			// false.
			return file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean deleteFile(String path) {
		return path != null && deleteFile(new File(path));
	}

	public static boolean deleteFile(File file) {
		// File.delete fails on a non-empty directory, so this returns false for one.
		return file != null && file.exists() && file.delete();
	}

	/**
	 * 例如512为"512B"，1536为"1.50KB"，3145728为"3.00MB"
	 */
	public static String formatFileSize(long size) {
		DecimalFormat df = new DecimalFormat("0.00");
		// At the boundaries, 1023 gives 1023B and 1024 gives 1.00KB; DecimalFormat uses the
		// default locale, so the decimal separator may be a comma.
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024 * 1024) {
			return df.format(size / 1024.0) + "KB";
		} else if (size < 1024L * 1024 * 1024) {
			return df.format(size / (1024.0 * 1024)) + "MB";
		}
		return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
	}

	/**
	 * Uri对应的文件路径：file:// 直接取路径，content:// 查询媒体库的DATA列，查不到时为null
	 */
	public static String getAbsolutePathFromUri(Context context, Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					// getColumnIndexOrThrow throws IllegalArgumentException if the provider has no
					// DATA column.
					path = cursor.getString(cursor
							.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
				}
			} finally {
				cursor.close();
			}
		}
		return path;
	}

	/**
	 * 用能处理该类型的应用打开文件，类型由扩展名决定
	 */
	public static void openFile(String path, Context context)
			throws FileNotFoundException {
		File file = new File(path);
		if (!file.exists()) {
			throw new FileNotFoundException(path);
		}
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				getExt(path).toLowerCase());
		if (type == null) {
			type = "*/*";
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK lets a non-Activity context, such as the application context, start the viewer.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), type);
		context.startActivity(intent);
	}

	/**
	 * 与openFile相同，但文件不存在或没有能打开它的应用时只记录日志
	 */
	public static void openLocalFile(String path, Context context) {
		try {
			openFile(path, context);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "File not found: " + path);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "No application opens " + path);
		}
	}

	/**
	 * 把输入流写入path目录下的fileName(覆盖原文件)，然后关闭输入流
	 */
	public static void persistFileToSdCard(String path, String fileName,
			InputStream in, OnFileSaveListener listener) throws IOException {
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		FileOutputStream out;
		try {
			out = new FileOutputStream(new File(dir, fileName));
		} catch (IOException e) {
			// The input stream is closed even when the output file cannot be opened, so closing in
			// is always this method's job.
			in.close();
			throw e;
		}
		try {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				if (listener != null) {
					// The listener gets each chunk's byte count, up to 8192, not a running total,
					// so the caller sums them to track progress.
					listener.onFileSaving(len);
				}
			}
			out.flush();
		} finally {
			out.close();
			in.close();
		}
	}

}
