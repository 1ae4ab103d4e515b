/*
 * Static string helpers: emptiness and blank tests, concatenation and joining, URL encoding, JSON
 * shape detection, regex format checks and seconds-to-clock formatting. The patterns are compiled
 * once in static fields, and the methods are independent except for reusing isBlank.
 */
package com.cysano.foxutils.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * 字符串工具类
 */
public class StringUtils {

	private static final Pattern EMAIL = Pattern
			.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	/**
	 * 中国大陆手机号码：1开头的11位数字
	 */
	private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");

	/**
	 * Matches from <img up to the first closing bracket, ignoring case, so <IMG src=x> is removed
	 * too.
	 */
	private static final Pattern IMG_TAG = Pattern.compile("<img[^>]*>",
			Pattern.CASE_INSENSITIVE);

	/**
	 * Empty means null, a character sequence of length 0, a collection or map without entries, or
	 * an array of length 0. Any other object, for example a number, is not empty.
	 */
	public static boolean isEmpty(Object obj) {
		if (obj == null) {
			return true;
		}
		if (obj instanceof CharSequence) {
			return ((CharSequence) obj).length() == 0;
		}
		if (obj instanceof Collection) {
			return ((Collection<?>) obj).isEmpty();
		}
		if (obj instanceof Map) {
			return ((Map<?, ?>) obj).isEmpty();
		}
		if (obj.getClass().isArray()) {
			return Array.getLength(obj) == 0;
		}
		return false;
	}

	/**
	 * null、空串或只有空白字符
	 */
	public static boolean isBlank(String str) {
		// trim removes only characters up to U+0020, so a string of full-width spaces (U+3000) is
		// not blank.
		return str == null || str.trim().length() == 0;
	}

	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}

	/**
	 * 输入是否包含空白以外的内容
	 */
	public static boolean isValidInput(String str) {
		return !isBlank(str);
	}

	/**
	 * 依次连接各字符串，null按"null"连接
	 */
	public static String concat(String... strs) {
		StringBuilder builder = new StringBuilder();
		for (String str : strs) {
			builder.append(str);
		}
		return builder.toString();
	}

	/**
	 * 用分隔符连接数组中的字符串
	 */
	public static String join(String[] strs, String separator) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < strs.length; i++) {
			if (i > 0) {
				builder.append(separator);
			}
			builder.append(strs[i]);
		}
		return builder.toString();
	}

	/**
	 * UTF-8编码URL参数
	 */
	public static String encodeURL(String str) {
		try {
			// UTF-8 is a standard charset, so the checked exception cannot occur and is rethrown
			// unchecked; spaces become + and reserved characters are percent-encoded, e.g. a b&c
			// gives a+b%26c.
			return URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String getUUID() {
		return UUID.randomUUID().toString();
	}

	/**
	 * 是否为JSON对象或JSON数组
	 */
	public static boolean isJson(String str) {
		if (isBlank(str)) {
			return false;
		}
		try {
			JsonElement element = JsonParser.parseString(str);
			// A bare number or a quoted string also parses as JSON, so only objects and arrays are
			// accepted here.
			return element.isJsonObject() || element.isJsonArray();
		} catch (JsonParseException e) {
			return false;
		}
	}

	public static boolean isEmail(String str) {
		return str != null && EMAIL.matcher(str).matches();
	}

	public static boolean isPhone(String str) {
		return str != null && PHONE.matcher(str).matches();
	}

	/**
	 * 学校ID是否有效。未设置时保存的是"-1"，"0"和"null"同样表示没有学校。
	 */
	public static boolean verfySchoolId(String schoolId) {
		return !isBlank(schoolId) && !"-1".equals(schoolId)
				&& !"0".equals(schoolId) && !"null".equals(schoolId);
	}

	/**
	 * 去掉文本中的表情图片标签(img)
	 */
	public static String replaceFaceImage(String text) {
		if (text == null) {
			return null;
		}
		return IMG_TAG.matcher(text).replaceAll("");
	}

	/**
	 * 秒数转为"分:秒"，例如75秒为"01:15"
	 */
	public static String secondsToString(int seconds) {
		// Minutes are not capped at 59: 3600 seconds gives 60:00.
		return String.format("%02d:%02d", seconds / 60, seconds % 60);
	}

}
