package cn.teldebex.xiaoxin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A grid that is as high as all its rows (the emotion picker of the publish screens), so it
 * never scrolls by itself and shows whole inside a scrolling page.
 */
public class FoxGridView extends GridView {

	public FoxGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The largest size a measure spec holds, so every row is laid out.
		super.onMeasure(widthMeasureSpec,
				MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}

}
