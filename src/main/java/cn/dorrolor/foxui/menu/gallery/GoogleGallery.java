/*
 * Lays out its child views as a picture grid whose cell size and arrangement depend on how many
 * children are visible. onMeasure takes a snapshot of the children into pictures once and counts
 * the visible ones. From that count and the measured width it derives the picture width and height
 * and the control's total height. onLayout then places the first picCount entries of pictures
 * using those fields, so it depends on onMeasure having run first. Up to three pictures share one
 * row, four form a two-by-two grid, and five or more flow three per row.
 */
package cn.dorrolor.foxui.menu.gallery;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import cn.teldebex.xiaoxin.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Fox for Google Plus 
 * 仿Google+ 标准布局图片显示体
 *
 */
public class GoogleGallery extends RelativeLayout {

	public static final String TAG = "FoxUI-GoogleGallery";
	/**
	 * Width over height for non-square cells, so height is width / 1.33.
	 */
	public static final float picRate = 1.33f;//普通图片的比例无所谓，都会拉成4：3的比例
	private List<View> pictures;
	private int width;//控件整体宽度
	private int height;//空间整体高度
	private int picWidth;//除去第一张外其他图片的宽度
	private int picHeight;//除去第一张外其他图片的高度
	private int picFirstRowWidth;//第一张图片的宽度
	private int picFirstRowHeight;//第一张图片的高度
	private boolean isNeedFlush = true;
	private int picInterval = 5;
	private int picCount = 0;
	
	//整体控件的padding
	private int paddingBottom;
	private int paddingLeft;
	private int paddingRight;
	private int paddingTop;

	public GoogleGallery(Context context) {
		super(context);
		init(context, null);
	}

	public GoogleGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public GoogleGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	
	/**
	 * 初始化，获取配置属性
	 * @param context
	 * @param attrs
	 */
	private void init(Context context,AttributeSet attrs){
    	TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FoxUI);
    	// Gap in pixels between pictures and between rows, taken from the picInterval attribute,
    	// with a default of 5.
    	picInterval = a.getDimensionPixelSize(R.styleable.FoxUI_picInterval, 5);
        a.recycle();
	}
	
	/**
	 * 刷新控件图片数组
	 */
	private void flushPictures() {
		// Only called while pictures is null, so children added after the first measure are not
		// picked up.
		pictures = new ArrayList<View>();
		for (int i = 0; i < getChildCount(); i++) {
			pictures.add(getChildAt(i));
		}
	}
	
	/**
	 * 刷新消息控件中可用的ImageView个数
	 */
	private void flushPicturesCount() {
		picCount = 0;
		// Counts visible entries, but layout takes the first picCount entries by position, so
		// hidden children have to come after the visible ones.
		for (int i = 0; i < pictures.size(); i++) {
			if (pictures.get(i).getVisibility() == View.VISIBLE) {
				picCount++;
			}
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// super.onMeasure supplies the measured width that every size below comes from; the height
		// it sets is replaced at the end.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		if (pictures == null) {
			flushPictures();
		}
		flushPicturesCount();
		//计算Padding
		paddingBottom = getPaddingBottom();
		paddingLeft = getPaddingLeft();
		paddingRight = getPaddingRight();
		paddingTop = getPaddingTop();
		//取得控件整体宽度
    	width = getMeasuredWidth();
    	//确定控件整体尺寸
    	//多于一张图片时缩小左右边距
    	if (picCount > 1) {
    		//左侧的pic的靠边的空位减少
    		paddingLeft = (int)getResources().getDimension(cn.teldebex.mjju.R.dimen.padding_microest);
    		//右侧的pic靠边的空位减少
    		paddingRight = (int)getResources().getDimension(cn.teldebex.mjju.R.dimen.padding_microest);
		}
    	// Example with 2 pictures, width 900, gap 5 and side paddings taken as 0: picWidth = (600
    	// - 5) / 2 = 297, and with more than one picture picHeight is also 297. A count of 0 gives
    	// width 0 instead of dividing by zero.
    	if (picCount < 4) {
    		if (picCount < 3) {
    			//1或2张图片总宽为控件宽度的2/3
    			picWidth = picCount == 0 ? 0 : (width * 2 / 3 - picInterval * (picCount - 1) - paddingLeft - paddingRight) / picCount;
    		} else {
    			//3张图片平分控件宽度
    			picWidth = (width - picInterval * 2 - paddingLeft - paddingRight) / 3;
    		}
    			//图片超过1则强制修改高度等于宽度
			if (picCount > 1) {
				picHeight = picWidth;
    		} else {
    			// A single picture is 4:3, so picWidth 600 gives (int)(600 / 1.33) = 451.
    			picHeight = (int) (picWidth / picRate);
    		}
			height = picHeight + paddingBottom + paddingTop;//增加底部padding
		} else if (picCount < 5) {
			//4张图片排成两行两列
			picWidth = (width - picInterval - paddingLeft - paddingRight) / 2;
			// Two rows, so one gap between them is added to the height.
			picHeight = (int) (picWidth / picRate);
			height = picHeight * 2 + picInterval + paddingBottom + paddingTop;//增加底部padding
		} else {
			picWidth = (width - picInterval * 2 - paddingLeft - paddingRight) / 3;
			//5或6张图片宽高相等，更多图片则为4：3
			if (picCount > 6) {
				picHeight = (int) (picWidth / picRate);
			} else {
				picHeight = picWidth;
			}
			// The first row uses the same size as the other rows, and getPictureWidthAndHeight
			// returns these copies for indices 0 and 1.
			picFirstRowWidth = picWidth;
			picFirstRowHeight = picHeight;
			// This is the row count rounded up: 7 pictures give (7 - 3) / 3 + 2 = 3, 6 give 1 + 1
			// = 2, and 5 give 0 + 2 = 2. Each row adds one gap to the height, including the last
			// row.
			int lines = (picCount - 3) / 3 + (picCount % 3 > 0 ? 2 : 1);
			height = (picHeight + picInterval) * lines + paddingBottom + paddingTop;//增加底部padding
		}
    	
    	setMeasuredDimension(width, height);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Passes the paddings saved by onMeasure, not the view's own, so grids of two or more
		// pictures use the reduced side padding.
		layoutPictures(paddingLeft,paddingTop,paddingRight,paddingBottom);
	}
	
	/**
	 * 布置楼层中图片位置
	 * @param leftPadding
	 * @param topPadding
	 * @param rightPadding
	 * @param bottomPadding 
	 */
	private void layoutPictures(int leftPadding,int topPadding,int rightPadding,int bottomPadding) {
		int curPicHeight = picHeight;
		int curPicWidth = picWidth;
		int curL, curT;
		if (picCount < 4) {
			for (int i = 0; i < picCount; i++) {
				View pic = pictures.get(i);
				curL = leftPadding + (curPicWidth + picInterval) * (i % 3);
				// i / 3 is 0 for all i below 3, so every picture here stays in the top row.
				curT = topPadding + (curPicHeight + picInterval) * (i / 3);
				pic.layout(curL, curT, curL + curPicWidth, curT + curPicHeight);
			}
		} else if (picCount < 5) {
			for (int i = 0; i < picCount; i++) {
				View pic = pictures.get(i);
				curL = leftPadding + (curPicWidth + picInterval) * (i % 2);
				curT = topPadding + (curPicHeight + picInterval) * (i / 2);
				pic.layout(curL, curT, curL + curPicWidth, curT + curPicHeight);
			}
		} else {
			for (int i = 0; i < picCount; i++) {
				View pic = pictures.get(i);
				// Three per row: index 4 lands in column 1 of row 1.
				curL = leftPadding + (curPicWidth + picInterval) * (i % 3);
				curT = topPadding + (curPicHeight + picInterval) * (i / 3);
				pic.layout(curL, curT, curL + curPicWidth, curT + curPicHeight);
			}
		}

	}
	
	public int[] getPictureWidthAndHeight(int index){
		int[] temp = new int[2];
		// For fewer than five pictures, or for indices from 2 on, the common size is returned.
		// Because measure sets the first-row fields equal to the common ones, every index
		// currently gets the same size.
		if (picCount < 5) {
			temp[0] = picWidth;
			temp[1] = picHeight;
		} else if (index < 2) {
			temp[0] = picFirstRowWidth;
			temp[1] = picFirstRowHeight;
		} else {
			temp[0] = picWidth;
			temp[1] = picHeight;
		}
		return temp;
	}
	
}
