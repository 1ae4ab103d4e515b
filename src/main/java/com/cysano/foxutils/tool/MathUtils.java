/*
 * Converts whole degrees to radians, e.g. 180 gives π.
 */
package com.cysano.foxutils.tool;

/**
 * 数学工具类
 */
public class MathUtils {

	/**
	 * 角度转弧度
	 */
	public static double degree2Radians(int degree) {
		return degree * Math.PI / 180;
	}

}
