/*
 * A checked exception whose message is either passed in directly or looked up from a string
 * resource id through the context.
 */
package com.cysano.foxutils.exception;

import android.content.Context;

/**
 * 网络请求异常，消息取自字符串资源或直接给出
 */
public class HttpException extends Exception {

	private static final long serialVersionUID = 1L;

	public HttpException(int resId, Context context) {
		super(context.getString(resId));
	}

	public HttpException(String message) {
		super(message);
	}

}
