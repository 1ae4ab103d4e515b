package cn.teldebex.xiaoxin.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

import cn.teldebex.xiaoxin.R;

/**
 * The application grid: a grid that draws a line along the right and bottom edge of every cell
 * except the last column's right edge, so the cells look like a table. The adapter fills the last
 * row with empty cells to close it.
 */
public class LinGridView extends GridView {

	private Paint linePaint = new Paint();

	public LinGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(1);
		linePaint.setColor(context.getResources().getColor(R.color.gray_lite));
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int columns = getNumColumns();
		if (columns <= 0) {
			return;
		}
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View cell = getChildAt(i);
			int position = getFirstVisiblePosition() + i;
			if ((position + 1) % columns != 0) {
				canvas.drawLine(cell.getRight(), cell.getTop(), cell.getRight(), cell.getBottom(),
						linePaint);
			}
			canvas.drawLine(cell.getLeft(), cell.getBottom(), cell.getRight(), cell.getBottom(),
					linePaint);
		}
	}

}
