/*
 * Unchecked base exception whose message is the string resource resId formatted with args,
 * resolved through the given Context.
 */
package cn.dorrolor.foxioc.exception;

import android.content.Context;

/**
 * FoxIoC异常的基类，消息取自字符串资源
 */
public class BeansException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public BeansException(int resId, Object[] args, Context context) {
		super(context.getString(resId, args));
	}

}
