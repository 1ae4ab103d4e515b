/*
 * Draws one item of the radial menu as a relative layout holding a label pinned to the bottom and
 * an image above it, both made in code from attributes read without a namespace. The parent menu
 * stores the item's side flags and its x/y distance from the home menu here through chained
 * setters. It calls onAnimationStart and onAnimationEnd so the label is hidden while the item is
 * zoomed. setImageResource and SetText let other code replace the image and text after they are
 * built.
 */
package cn.dorrolor.foxui.menu.path;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.teldebex.mjju.R;

/**
 * 
 * PathMenu中的一个子菜单
 * 
 */
public class PathSonMenu extends RelativeLayout {
	private TextView iconText;// 子菜单的文字描述
	private ImageView iconImage;// 子菜单的图片
	private boolean isLeftOfHomeMenu;
	private boolean isAboveOfHomeMenu;
	private int xLengthToHomeMenu;
	private int yLengthToHomeMenu;
	/**
	 * Resource ids default to -1 here but are overwritten in init, where a missing attribute reads
	 * as 0.
	 */
	private int resourceText = -1;// 字符串在values/strings.xml中的索引
	private int resourceImage = -1;// 图片在drawable中的索引
	private int background = -1; // 子菜单的背景
	private int textid = -1; // TextView的id,ImageView的ABOVE规则依赖它
	private int textsize = -1;
	private int imgid = -1;// ImageView的id
	

	public PathSonMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		
		// Attributes are looked up with a null namespace, so they must be written without a
		// prefix; each lookup returns 0 when the attribute is absent.
		resourceText = attrs.getAttributeResourceValue(null,
				"Text", 0);
		resourceImage = attrs.getAttributeResourceValue(null,
				"Image", 0);
		textid = attrs.getAttributeResourceValue(null, "TextID", 0);
		// TextSize holds a dimension resource id, which is turned into pixels here and therefore
		// must be read before initTextView.
		textsize = attrs.getAttributeResourceValue(null, "TextSize", 0);
		if (textsize > 0) {
			textsize = context.getResources().getDimensionPixelSize(textsize);
		}
		imgid = attrs.getAttributeResourceValue(null, "ImageID", 0);
		// The text view is created before the image view because the image's ABOVE rule refers to
		// textid, which is the id of the text view.
		initTextView();
		addView(iconText);
		initImageView();
		addView(iconImage);

		if (resourceText > 0) {
			String text = context.getResources().getString(resourceText);
			iconText.setText(text);
		}

		// Reads the same Image attribute as above again; the value cannot differ.
		resourceImage = attrs.getAttributeResourceValue(null,
				"Image", 0);
		if (resourceImage > 0) {
			iconImage.setImageResource(resourceImage);
		}

		background = attrs.getAttributeResourceValue(null,
				"Background", 0);
		if (background > 0) {
			this.setBackgroundResource(background);
		}
	}

	private void initImageView() {
		this.iconImage = new ImageView(getContext());

		iconImage.setPadding(3, 3, 3, 3);
		iconImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iconImage.setAdjustViewBounds(true);

		// The image fills the parent but is limited by the ABOVE rule to the space above the
		// label, and FIT_CENTER with adjusted bounds keeps its aspect ratio.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.ABOVE, textid);

		iconImage.setLayoutParams(params);
		// The image gets an id only when ImageID is set, while the text view always takes textid,
		// even when that is 0.
		if (imgid > 0) {
			iconImage.setId(imgid);
		}
	}

	public void setImageResource(int resid) {
		if (iconImage != null) {
			iconImage.setImageResource(resid);
		}
	}
	
	public void SetText(int resid) {
		if (iconText != null) {
			iconText.setText(resid);
		}
	}
	private void initTextView() {
		this.iconText = new TextView(getContext());
		iconText.setTextColor(Color.BLACK);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Pinned to the bottom centre with a 20 px gap, so the label stays under the image.
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.bottomMargin = 20;
		iconText.setTextColor(Color.BLACK);
		if (textsize > 0) {
			// Sizes are set in pixels because textsize was converted from a dimension in init.
			iconText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
		} else {
			// Fallback size is in pixels from font_h4, like a TextSize dimension.
			iconText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
					.getDimensionPixelSize(R.dimen.font_h4));
		}
		iconText.setLayoutParams(params);
		iconText.setId(textid);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public boolean isLeftOfHomeMenu() {
		return isLeftOfHomeMenu;
	}

	public PathSonMenu setLeftOfHomeMenu(boolean isLeftOfHomeMenu) {
		this.isLeftOfHomeMenu = isLeftOfHomeMenu;
		return this;
	}

	public boolean isAboveOfHomeMenu() {
		return isAboveOfHomeMenu;
	}

	public PathSonMenu setAboveOfHomeMenu(boolean isAboveOfHomeMenu) {
		this.isAboveOfHomeMenu = isAboveOfHomeMenu;
		return this;
	}

	public int getxLengthToHomeMenu() {
		return xLengthToHomeMenu;
	}

	public PathSonMenu setxLengthToHomeMenu(int xLengthToHomeMenu) {
		this.xLengthToHomeMenu = xLengthToHomeMenu;
		return this;
	}

	public int getyLengthToHomeMenu() {
		return yLengthToHomeMenu;
	}

	public PathSonMenu setyLengthToHomeMenu(int yLengthToHomeMenu) {
		this.yLengthToHomeMenu = yLengthToHomeMenu;
		return this;
	}

	/**
	 * 
	 * 可以在“显示和隐藏动画”开始时调用此方法
	 * 
	 * @param animation
	 */
	public void onAnimationStart(Animation animation) {
		// Hides only the label, which the parent's show animation hides for its whole run.
		iconText.setVisibility(View.INVISIBLE);
	}

	/**
	 * 
	 * 可以在“显示和隐藏动画”结束时调用此方法
	 * 
	 * @param animation
	 */
	public void onAnimationEnd(Animation animation) {
		iconText.setVisibility(View.VISIBLE);
	}
}
