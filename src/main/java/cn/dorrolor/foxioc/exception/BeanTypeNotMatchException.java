/*
 * BeansException subtype for a bean whose type does not match, with the same resource-based
 * message.
 */
package cn.dorrolor.foxioc.exception;

import android.content.Context;

/**
 * bean的类型不匹配
 */
public class BeanTypeNotMatchException extends BeansException {

	private static final long serialVersionUID = 1L;

	public BeanTypeNotMatchException(int resId, Object[] args, Context context) {
		super(resId, args, context);
	}

}
