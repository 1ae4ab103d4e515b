package com.cysano.foxutils.tool;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;

/**
 * 桌面快捷方式
 */
public class ShortcutUtils {

	/**
	 * 快捷方式的ID，每个应用只有一个
	 */
	private static final String SHORTCUT_ID = "launcher_shortcut";

	/**
	 * 是否已经有本应用的桌面快捷方式
	 */
	public boolean hasShortcut(Activity activity) {
		ShortcutManager manager = activity.getSystemService(ShortcutManager.class);
		if (manager == null) {
			return false;
		}
		for (ShortcutInfo info : manager.getPinnedShortcuts()) {
			if (SHORTCUT_ID.equals(info.getId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 请求桌面添加启动target的快捷方式，名称为应用名
	 */
	public void CreateShot(Activity activity, int iconResId, Class<?> target) {
		ShortcutManager manager = activity.getSystemService(ShortcutManager.class);
		if (manager == null || !manager.isRequestPinShortcutSupported()) {
			return;
		}
		Intent intent = new Intent(activity, target);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		CharSequence label = activity.getApplicationInfo().loadLabel(
				activity.getPackageManager());
		ShortcutInfo info = new ShortcutInfo.Builder(activity, SHORTCUT_ID)
				.setShortLabel(label)
				.setIcon(Icon.createWithResource(activity, iconResId))
				.setIntent(intent).build();
		manager.requestPinShortcut(info, null);
	}

}
