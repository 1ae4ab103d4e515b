package com.cysano.foxutils.tool;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences的读写。作为bean使用时由配置文件设置name和context。
 */
public class SharedPreferenceUtils {

	/**
	 * SharedPreferences文件名
	 */
	private String name;

	private Context context;

	public SharedPreferenceUtils() {
	}

	private SharedPreferenceUtils(String name, Context context) {
		this.name = name;
		this.context = context;
	}

	public static SharedPreferenceUtils getInstances(String name,
			Context context) {
		return new SharedPreferenceUtils(name, context);
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	private SharedPreferences getPreferences() {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public void put(String key, String value) {
		getPreferences().edit().putString(key, value).commit();
	}

	public void put(String key, int value) {
		getPreferences().edit().putInt(key, value).commit();
	}

	public void put(String key, long value) {
		getPreferences().edit().putLong(key, value).commit();
	}

	public void put(String key, boolean value) {
		getPreferences().edit().putBoolean(key, value).commit();
	}

	/**
	 * 不存在时为null
	 */
	public String getString(String key) {
		return getPreferences().getString(key, null);
	}

	public String getString(String key, String defValue) {
		return getPreferences().getString(key, defValue);
	}

	/**
	 * 不存在时为0
	 */
	public int getInt(String key) {
		return getPreferences().getInt(key, 0);
	}

	public int getInt(String key, int defValue) {
		return getPreferences().getInt(key, defValue);
	}

	/**
	 * 不存在时为0
	 */
	public long getLong(String key) {
		return getPreferences().getLong(key, 0L);
	}

	/**
	 * 不存在时为false
	 */
	public boolean getBoolean(String key) {
		return getPreferences().getBoolean(key, false);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return getPreferences().getBoolean(key, defValue);
	}

	/**
	 * 删除一个或多个键
	 */
	public void remove(String... keys) {
		SharedPreferences.Editor editor = getPreferences().edit();
		for (String key : keys) {
			editor.remove(key);
		}
		editor.commit();
	}

}
