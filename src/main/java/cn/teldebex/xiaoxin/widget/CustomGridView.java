package cn.teldebex.xiaoxin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The question column of a matching question: a grid that is as high as all its rows, so the
 * whole column shows beside the answer list inside the scrolling exam page.
 */
public class CustomGridView extends GridView {

	public CustomGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The largest size a measure spec holds, so every row is laid out.
		super.onMeasure(widthMeasureSpec,
				MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}

}
