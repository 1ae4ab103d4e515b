// Part of the replacement for Android-PullToRefresh (not served on Maven Central): the strip that grows at the start or end of the list while it is pulled.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

class LoadingLayout extends LinearLayout {

	static final int STATE_PULL = 0;
	static final int STATE_RELEASE = 1;
	static final int STATE_REFRESHING = 2;

	private final TextView stateText;
	private final TextView lastUpdatedText;
	private final String pullLabel;
	private int visibleHeight;

	LoadingLayout(Context context, String pullLabel) {
		super(context);
		this.pullLabel = pullLabel;
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		stateText = new TextView(context);
		stateText.setGravity(Gravity.CENTER);
		addView(stateText);
		lastUpdatedText = new TextView(context);
		lastUpdatedText.setGravity(Gravity.CENTER);
		lastUpdatedText.setVisibility(GONE);
		addView(lastUpdatedText);
		setState(STATE_PULL);
	}

	void setState(int state) {
		if (state == STATE_REFRESHING) {
			stateText.setText("正在加载...");
		} else if (state == STATE_RELEASE) {
			stateText.setText("松开刷新");
		} else {
			stateText.setText(pullLabel);
		}
	}

	void setLastUpdatedLabel(CharSequence label) {
		lastUpdatedText.setText(label);
		lastUpdatedText.setVisibility(label == null ? GONE : VISIBLE);
	}

	/**
	 * The strip takes this height whatever its text needs; 0 hides it.
	 */
	void setVisibleHeight(int height) {
		visibleHeight = height;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		setMeasuredDimension(getMeasuredWidth(), visibleHeight);
	}
}
