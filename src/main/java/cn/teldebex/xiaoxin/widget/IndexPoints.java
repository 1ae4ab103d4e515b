/*
 * Page-indicator dots built from child views already inside this LinearLayout. initPoints reveals
 * the first size children and highlights one of them, and changeSelectedPoint moves the highlight.
 * At most nine dots are used.
 */
package cn.teldebex.xiaoxin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import cn.teldebex.xiaoxin.R;

public class IndexPoints extends LinearLayout {

	public IndexPoints(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void initPoints(int size, int defautSelectPosition) {
		// For example, size 12 is cut to 9, and children past the ninth are never shown.
		if (size > 9) {
			size = 9;
		}
		// With one page no dot is shown, and the children keep the visibility the layout gave
		// them.
		if (size == 1) {
			return;
		}
		for (int i = 0; i < size; i++) {
			View view = getChildAt(i);
			view.setVisibility(View.VISIBLE);
			if (i == defautSelectPosition) {
				// 亮点
				view.setBackgroundResource(R.drawable.dot_focused);
			} else {
				// 正常点
				view.setBackgroundResource(R.drawable.dot_normal);
			}
		}

	}

	public void changeSelectedPoint(int oldPosition, int newPosition) {
		// Positions from 9 upward are skipped, matching the cap in initPoints.
		if (newPosition < 9 && oldPosition < 9) {
			getChildAt(oldPosition).setBackgroundResource(R.drawable.dot_normal);
			getChildAt(newPosition).setBackgroundResource(R.drawable.dot_focused);
		}
	}

}
