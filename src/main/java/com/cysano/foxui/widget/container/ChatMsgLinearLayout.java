package com.cysano.foxui.widget.container;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that tells a listener when its size changes, e.g. when the soft keyboard opens
 * or closes under an adjustResize window.
 */
public class ChatMsgLinearLayout extends LinearLayout {
	private OnResizeListener onResizeListener;

	public ChatMsgLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnResizeListener(OnResizeListener onResizeListener) {
		this.onResizeListener = onResizeListener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (onResizeListener != null) {
			onResizeListener.onSizeChanged(w, h, oldw, oldh);
		}
	}

	public interface OnResizeListener {
		void onSizeChanged(int w, int h, int oldw, int oldh);
	}
}
