/*
 * Runtime-retained field annotation carrying a resource id; when the id element is omitted it
 * reads as -1.
 */
package cn.dorrolor.foxioc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 注入控件或动画，id为资源id
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ViewInject {
	int id() default -1;
}
