package com.cysano.foxdb.annotation;

/**
 * How a {@link GeneratedValue} key is made.
 */
public enum GeneratedType {
	/**
	 * A random UUID string.
	 */
	UUID
}
