/*
 * Checks that full pinyin keys are lower case, that head-char keys keep one letter per Chinese
 * character, that other characters pass through unchanged, and that sorting by the full key gives
 * alphabetical pinyin order.
 */
package com.cysano.foxutils.tool;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;

public class PinYinUtilsTest {

	@Test
	public void keysAreLowerCasePinyinWithOtherCharactersKept() {
		assertEquals("zhangsan", PinYinUtils.getPingYin("张三"));
		assertEquals("zs", PinYinUtils.getPinYinHeadChar("张三"));
		assertEquals("Tom lv2", PinYinUtils.getPingYin("Tom 吕2"));
		assertEquals("Tom l2", PinYinUtils.getPinYinHeadChar("Tom 吕2"));

		List<String> names = Arrays.asList("王五", "张三", "李四", "安娜");
		Collections.sort(names, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				return PinYinUtils.getPingYin(a).compareTo(PinYinUtils.getPingYin(b));
			}
		});
		assertEquals(Arrays.asList("安娜", "李四", "王五", "张三"), names);
	}
}
