package cn.teldebex.xiaoxin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The cell of one application in the application grid. It is as high as it is wide, so every
 * cell of the grid is square whatever the icon and name inside.
 */
public class ApplicationLayout extends LinearLayout {

	public ApplicationLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
				MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY));
	}

}
