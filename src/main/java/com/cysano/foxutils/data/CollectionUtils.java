/*
 * Null-tolerant emptiness checks: a null collection or array counts as empty, and so does one with
 * no elements.
 */
package com.cysano.foxutils.data;

import java.util.Collection;

/**
 * 集合工具类
 */
public class CollectionUtils {

	/**
	 * null或没有元素时为空
	 */
	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	/**
	 * null或长度为0时为空
	 */
	public static boolean isEmpty(Object[] array) {
		return array == null || array.length == 0;
	}

}
