package com.cysano.foxutils.tool;

import java.util.regex.Pattern;

/**
 * 判断字符串表示的值的类型。null不属于任何类型。
 */
public class RegexUtils {

	private static final Pattern INTEGER = Pattern.compile("[-+]?\\d+");

	/**
	 * 例如2014-05-06或2014-05-06 07:08:09
	 */
	private static final Pattern DATE = Pattern
			.compile("\\d{4}-\\d{1,2}-\\d{1,2}( \\d{1,2}:\\d{1,2}:\\d{1,2})?");

	/**
	 * 带小数点或指数的数，可以带d后缀，例如1.5、.5、1e3、2.0d
	 */
	private static final Pattern DOUBLE = Pattern
			.compile("[-+]?((\\d+\\.\\d*|\\.\\d+)([eE][-+]?\\d+)?|\\d+[eE][-+]?\\d+)[dD]?");

	/**
	 * 带f后缀的数，例如1.5f、2f
	 */
	private static final Pattern FLOAT = Pattern
			.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?[fF]");

	/**
	 * 在int范围内的整数
	 */
	public static boolean isInteger(String value) {
		if (value == null || !INTEGER.matcher(value).matches()) {
			return false;
		}
		try {
			Integer.parseInt(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * 在long范围内的整数
	 */
	public static boolean isLong(String value) {
		if (value == null || !INTEGER.matcher(value).matches()) {
			return false;
		}
		try {
			Long.parseLong(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * true或false，不区分大小写
	 */
	public static boolean isBoolean(String value) {
		return "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value);
	}

	public static boolean isDate(String value) {
		return value != null && DATE.matcher(value).matches();
	}

	public static boolean isDouble(String value) {
		return value != null && DOUBLE.matcher(value).matches();
	}

	public static boolean isFloat(String value) {
		return value != null && FLOAT.matcher(value).matches();
	}

}
