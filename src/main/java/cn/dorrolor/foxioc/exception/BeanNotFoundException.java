/*
 * BeansException subtype for a bean that cannot be found, with the same resource-based message.
 */
package cn.dorrolor.foxioc.exception;

import android.content.Context;

/**
 * bean不存在
 */
public class BeanNotFoundException extends BeansException {

	private static final long serialVersionUID = 1L;

	public BeanNotFoundException(int resId, Object[] args, Context context) {
		super(resId, args, context);
	}

}
