/*
 * Runtime-retained annotation for fields, marking each one that should receive a bean from the
 * container.
 */
package cn.dorrolor.foxioc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 注入bean，name为bean的id，为空时使用属性名
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Inject {
	String name() default "";
}
