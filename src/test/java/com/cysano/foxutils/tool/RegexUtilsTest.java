/*
 * Classifies sample strings by running RegexUtils checks in a fixed order and asserting the first
 * that matches, which pins down the boundaries between the types.
 */
package com.cysano.foxutils.tool;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * AbstractBeanFactory takes the first of isInteger, isLong, isBoolean, isDate, isDouble, isFloat
 * that matches a property value.
 */
public class RegexUtilsTest {

	/**
	 * Order matters: a value matching several checks, such as a small whole number that is also a
	 * valid long, takes the first kind.
	 */
	private static String kind(String v) {
		if (RegexUtils.isInteger(v)) return "int";
		if (RegexUtils.isLong(v)) return "long";
		if (RegexUtils.isBoolean(v)) return "boolean";
		if (RegexUtils.isDate(v)) return "date";
		if (RegexUtils.isDouble(v)) return "double";
		if (RegexUtils.isFloat(v)) return "float";
		return "string";
	}

	@Test
	public void valuesAreClassifiedInFactoryOrder() {
		assertEquals("int", kind("-2147483648"));
		assertEquals("long", kind("2147483648"));
		// Too large for a long and matching none of the later checks, so it stays a string.
		assertEquals("string", kind("99999999999999999999"));
		assertEquals("boolean", kind("TRUE"));
		assertEquals("date", kind("2014-05-06"));
		assertEquals("date", kind("2014-05-06 07:08:09"));
		assertEquals("double", kind("1.5"));
		assertEquals("double", kind("1e3"));
		assertEquals("float", kind("1.5f"));
		assertEquals("string", kind("1.2.3"));
		assertEquals("string", kind("http://127.0.0.1:8480/"));
		assertEquals("string", kind(""));
		// Empty and null input match no check and do not throw.
		assertEquals("string", kind(null));
	}
}
