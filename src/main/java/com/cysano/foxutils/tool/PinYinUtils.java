package com.cysano.foxutils.tool;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音，结果为小写、不带声调；不是汉字的字符原样保留。多音字取第一个读音。
 */
public class PinYinUtils {

	private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

	static {
		FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/**
	 * 全拼，例如"张三"为"zhangsan"
	 */
	public static String getPingYin(String src) {
		StringBuilder builder = new StringBuilder();
		for (char c : src.toCharArray()) {
			String pinyin = toPinyin(c);
			if (pinyin == null) {
				builder.append(c);
			} else {
				builder.append(pinyin);
			}
		}
		return builder.toString();
	}

	/**
	 * 每个字的拼音首字母，例如"张三"为"zs"
	 */
	public static String getPinYinHeadChar(String src) {
		StringBuilder builder = new StringBuilder();
		for (char c : src.toCharArray()) {
			String pinyin = toPinyin(c);
			if (pinyin == null) {
				builder.append(c);
			} else {
				builder.append(pinyin.charAt(0));
			}
		}
		return builder.toString();
	}

	/**
	 * 汉字的第一个读音，不是汉字时为null
	 */
	private static String toPinyin(char c) {
		try {
			String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
			if (pinyins == null || pinyins.length == 0) {
				return null;
			}
			return pinyins[0];
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			throw new IllegalStateException(e);
		}
	}

}
