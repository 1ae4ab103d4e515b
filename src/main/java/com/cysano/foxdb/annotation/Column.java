package com.cysano.foxdb.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A stored field; the column takes the field's name. Fields without a foxdb annotation are not
 * stored.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
	/**
	 * false makes the column NOT NULL, so saving a row without a value fails.
	 */
	boolean nullable() default true;
}
