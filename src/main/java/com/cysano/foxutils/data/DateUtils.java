/*
 * Formats and parses dates with SimpleDateFormat in a few fixed patterns, converts UTC timestamps
 * to local time, and formats durations. Each call builds its own formatter, so no formatter
 * instance is shared between threads. The public parse methods try a longer pattern before a
 * shorter one through the private strict parse, which returns null instead of throwing.
 */
package com.cysano.foxutils.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 日期工具类
 */
public class DateUtils {

	/**
	 * 消息时间戳的格式
	 */
	private static final String TIMESTAMP_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

	private static final String DATETIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

	private static final String DAY_PATTERN = "yyyy-MM-dd";

	/**
	 * 相邻两条消息相隔超过这个时间才再次显示时间
	 */
	private static final long UPDATE_INTERVAL = 5 * 60 * 1000;

	public static String formatDate(Date date, String pattern) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
	}

	/**
	 * 当前时间，格式为yyyy-MM-dd HH:mm:ss.SSS
	 */
	public static String formatNowDate() {
		return formatDate(new Date(), TIMESTAMP_PATTERN);
	}

	public static String formatNowDate(String pattern) {
		return formatDate(new Date(), pattern);
	}

	/**
	 * 格式为yyyy-MM-dd
	 */
	public static String formatDay(Date date) {
		return formatDate(date, DAY_PATTERN);
	}

	/**
	 * 毫秒时间转为yyyy-MM-dd HH:mm
	 */
	public static String getDateToStr(long time) {
		return formatDate(new Date(time), "yyyy-MM-dd HH:mm");
	}

	/**
	 * 解析yyyy-MM-dd HH:mm:ss或yyyy-MM-dd格式的日期，格式不符时返回null
	 */
	public static Date generateDateFrom(String str) {
		// The time pattern is tried first because DateFormat.parse may stop before the end of the
		// text, so a day-only parse of a string with a time would succeed and silently drop the
		// time.
		Date date = parse(str, DATETIME_PATTERN);
		if (date == null) {
			date = parse(str, DAY_PATTERN);
		}
		return date;
	}

	/**
	 * 解析yyyy-MM-dd HH:mm:ss.SSS或yyyy-MM-dd HH:mm:ss格式的时间戳，格式不符时返回null
	 */
	public static Date parse(String str) {
		// The same ordering rule applies here: a string with milliseconds matches the first
		// pattern in full, and one without them fails it and falls through to the second.
		Date date = parse(str, TIMESTAMP_PATTERN);
		if (date == null) {
			date = parse(str, DATETIME_PATTERN);
		}
		return date;
	}

	private static Date parse(String str, String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern,
				Locale.getDefault());
		// Strict parsing rejects out-of-range fields such as a month of 13 instead of rolling them
		// into the next year.
		format.setLenient(false);
		try {
			return format.parse(str);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * UTC时间(例如2014-05-06T07:08:09.123Z)转为本地时间，格式为yyyy-MM-dd HH:mm:ss.SSS。
	 * 无法解析时原样返回。
	 */
	public static String UTC2LocalTime(String utc) {
		String[] patterns = { "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
				"yyyy-MM-dd'T'HH:mm:ss'Z'" };
		for (String pattern : patterns) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			// The quoted 'Z' in the pattern carries no zone, so UTC is set explicitly; formatDate
			// then prints in the default zone, e.g. 07:08:09Z shows as 15:08:09.000 at UTC+8.
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				return formatDate(format.parse(utc), TIMESTAMP_PATTERN);
			} catch (ParseException e) {
				// try the next pattern
			}
		}
		return utc;
	}

	/**
	 * 两个时间相隔超过5分钟时返回true
	 */
	public static boolean adjustNeedUpdate(Date from, Date to) {
		// The interval is 300000 ms and the test is strict, so two times exactly five minutes
		// apart give false; the absolute value makes argument order irrelevant.
		return Math.abs(to.getTime() - from.getTime()) > UPDATE_INTERVAL;
	}

	/**
	 * 当前时间的毫秒数，取自本机时钟。毫秒数与时区无关，北京时间也是这个值。
	 */
	public static long getBJtime() {
		return System.currentTimeMillis();
	}

	/**
	 * 把秒数格式化为时长。field为Calendar.MINUTE时分钟和秒都显示，例如75秒为1'15"；
	 * 为Calendar.SECOND时只显示秒，例如75"。
	 */
	public static String formatTimeLong(long seconds, int field) {
		// With Calendar.MINUTE but less than a minute, only seconds appear, e.g. 45 gives 45".
		if (field == Calendar.MINUTE && seconds >= 60) {
			return (seconds / 60) + "'" + (seconds % 60) + "\"";
		}
		return seconds + "\"";
	}

}
