/*
 * BeansException subtype for an id that has no bean definition, with the same resource-based
 * message.
 */
package cn.dorrolor.foxioc.exception;

import android.content.Context;

/**
 * 没有bean的定义
 */
public class NoSuchBeanDefinitionException extends BeansException {

	private static final long serialVersionUID = 1L;

	public NoSuchBeanDefinitionException(int resId, Object[] args, Context context) {
		super(resId, args, context);
	}

}
