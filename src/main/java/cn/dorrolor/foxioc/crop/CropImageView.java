/*
 * Crop editor: setDrawable stores the bitmap, and placeImage fits it into the padded area as
 * imageRect and centres the frame in it, again on every size change. onDraw shades the part of
 * imageRect outside the frame. ACTION_DOWN picks resize near a corner or move inside the frame,
 * ACTION_MOVE applies it with the frame clamped to imageRect, and getCropImage maps the frame back
 * to bitmap pixels through the same fit scale.
 */
package cn.dorrolor.foxioc.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a picture fitted into the view with a crop frame over it. Dragging inside the frame
 * moves it, dragging a corner resizes it; the frame stays on the picture. With an output size
 * the frame keeps that size's proportions and the crop is scaled to it.
 */
public class CropImageView extends View {
	private static final int TOP_LEFT = 0;
	private static final int TOP_RIGHT = 1;
	private static final int BOTTOM_RIGHT = 2;
	private static final int BOTTOM_LEFT = 3;
	private static final int MODE_NONE = 0;
	private static final int MODE_MOVE = 1;
	private static final int MODE_RESIZE = 2;

	private Bitmap source;
	private int outputX;
	private int outputY;
	/**
	 * Picture bounds in view coordinates after fitting; empty until placeImage runs with both a
	 * bitmap and a laid-out view.
	 */
	private final RectF imageRect = new RectF();
	private final RectF frame = new RectF();
	/**
	 * Touch radius around each corner in pixels; it also sets the minimum frame side (2 * handle)
	 * and the corner dot radius (handle / 4).
	 */
	private final float handle;
	private int mode = MODE_NONE;
	private int corner;
	private float lastX;
	private float lastY;

	private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint shadePaint = new Paint();
	private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		handle = 24 * getResources().getDisplayMetrics().density;
		shadePaint.setColor(0x99000000);
		framePaint.setColor(Color.WHITE);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
	}

	/**
	 * Shows the picture with a new frame in the middle of it.
	 * 
	 * @param outputX
	 *            width of the cropped bitmap; with outputY above 0 the frame keeps
	 *            outputX:outputY, otherwise it is free and the crop keeps the picture's pixels
	 * @param outputY
	 *            height of the cropped bitmap
	 */
	public void setDrawable(Drawable drawable, int outputX, int outputY) {
		if (drawable instanceof BitmapDrawable) {
			source = ((BitmapDrawable) drawable).getBitmap();
		} else {
			// A drawable that is not a BitmapDrawable is rendered into a new bitmap at its
			// intrinsic size, so it must report a positive width and height; createBitmap rejects
			// sizes of zero or less.
			source = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(source);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		this.outputX = outputX;
		this.outputY = outputY;
		placeImage();
		invalidate();
	}

	/**
	 * The part of the picture under the frame, at the output size when one was given.
	 */
	public Bitmap getCropImage() {
		if (source == null) {
			return null;
		}
		// The fit keeps the aspect ratio, so the width ratio serves both axes; e.g. a 1000 px
		// bitmap shown 500 px wide gives 0.5, and frame left 60 with imageRect left 50 maps to
		// source x 20.
		float scale = imageRect.width() / source.getWidth();
		Rect src = new Rect(Math.round((frame.left - imageRect.left) / scale),
				Math.round((frame.top - imageRect.top) / scale),
				Math.round((frame.right - imageRect.left) / scale),
				Math.round((frame.bottom - imageRect.top) / scale));
		src.intersect(0, 0, source.getWidth(), source.getHeight());
		int width = isFixed() ? outputX : src.width();
		int height = isFixed() ? outputY : src.height();
		Bitmap cropped = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(cropped).drawBitmap(source, src, new Rect(0, 0, width, height),
				bitmapPaint);
		return cropped;
	}

	private boolean isFixed() {
		return outputX > 0 && outputY > 0;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Resets the frame to the centred default, so a frame the user has moved or resized is
		// lost on any size change.
		placeImage();
	}

	/**
	 * Fits the picture into the view and puts the frame, at 80% of the largest one that fits,
	 * in its middle.
	 */
	private void placeImage() {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		if (source == null || width <= 0 || height <= 0) {
			return;
		}
		// Largest scale that fits both sides; e.g. an 800x400 bitmap in a 400x300 area gives
		// min(0.5, 0.75) = 0.5, so 400x200 with a top offset of (300 - 200) / 2 = 50.
		float scale = Math.min((float) width / source.getWidth(),
				(float) height / source.getHeight());
		float w = source.getWidth() * scale;
		float h = source.getHeight() * scale;
		float left = getPaddingLeft() + (width - w) / 2;
		float top = getPaddingTop() + (height - h) / 2;
		imageRect.set(left, top, left + w, top + h);

		float fw = w;
		float fh = h;
		if (isFixed()) {
			float aspect = (float) outputX / outputY;
			// Shrinks whichever side is too long for the output ratio; e.g. a 400x200 picture with
			// 1:1 output gives 200x200, then 160x160 after the 80% step.
			if (fw / fh > aspect) {
				fw = fh * aspect;
			} else {
				fh = fw / aspect;
			}
		}
		fw *= 0.8f;
		fh *= 0.8f;
		frame.set(imageRect.centerX() - fw / 2, imageRect.centerY() - fh / 2,
				imageRect.centerX() + fw / 2, imageRect.centerY() + fh / 2);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (source == null || imageRect.isEmpty()) {
			return;
		}
		canvas.drawBitmap(source, null, imageRect, bitmapPaint);
		canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, frame.top, shadePaint);
		canvas.drawRect(imageRect.left, frame.bottom, imageRect.right, imageRect.bottom,
				shadePaint);
		canvas.drawRect(imageRect.left, frame.top, frame.left, frame.bottom, shadePaint);
		canvas.drawRect(frame.right, frame.top, imageRect.right, frame.bottom, shadePaint);
		canvas.drawRect(frame, framePaint);
		float r = handle / 4;
		canvas.drawCircle(frame.left, frame.top, r, framePaint);
		canvas.drawCircle(frame.right, frame.top, r, framePaint);
		canvas.drawCircle(frame.right, frame.bottom, r, framePaint);
		canvas.drawCircle(frame.left, frame.bottom, r, framePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (source == null) {
			return false;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			corner = cornerAt(x, y);
			if (corner >= 0) {
				mode = MODE_RESIZE;
			} else if (frame.contains(x, y)) {
				mode = MODE_MOVE;
			} else {
				mode = MODE_NONE;
			}
			lastX = x;
			lastY = y;
			// Returning false on ACTION_DOWN outside the frame means the rest of that gesture is
			// not delivered to this view.
			return mode != MODE_NONE;
		case MotionEvent.ACTION_MOVE:
			if (mode == MODE_MOVE) {
				// Clamps the delta to the room left on each side; e.g. frame.left 55,
				// imageRect.left 50 and a drag of -20 give max(-5, -20) = -5, so the frame stops
				// at the edge.
				float dx = Math.max(imageRect.left - frame.left,
						Math.min(imageRect.right - frame.right, x - lastX));
				float dy = Math.max(imageRect.top - frame.top,
						Math.min(imageRect.bottom - frame.bottom, y - lastY));
				frame.offset(dx, dy);
			} else if (mode == MODE_RESIZE) {
				resize(x, y);
			}
			// lastX tracks the finger, not the frame, so once the frame has stopped at an edge it
			// moves back as soon as the finger does.
			lastX = x;
			lastY = y;
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mode = MODE_NONE;
			return true;
		default:
			return true;
		}
	}

	private int cornerAt(float x, float y) {
		float[][] corners = { { frame.left, frame.top }, { frame.right, frame.top },
				{ frame.right, frame.bottom }, { frame.left, frame.bottom } };
		for (int i = 0; i < corners.length; i++) {
			// Square hit area 2 * handle wide around each corner, checked in index order, so where
			// two areas overlap the lower index wins.
			if (Math.abs(x - corners[i][0]) <= handle && Math.abs(y - corners[i][1]) <= handle) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves the dragged corner to (x, y); the opposite corner stays where it is.
	 */
	private void resize(float x, float y) {
		boolean leftSide = corner == TOP_LEFT || corner == BOTTOM_LEFT;
		boolean topSide = corner == TOP_LEFT || corner == TOP_RIGHT;
		float anchorX = leftSide ? frame.right : frame.left;
		float anchorY = topSide ? frame.bottom : frame.top;
		float maxW = leftSide ? anchorX - imageRect.left : imageRect.right - anchorX;
		float maxH = topSide ? anchorY - imageRect.top : imageRect.bottom - anchorY;
		// Dragging past the anchor gives a negative size, which this minimum replaces with 2 *
		// handle, so the frame does not flip.
		float min = 2 * handle;
		float w = Math.max(min, leftSide ? anchorX - x : x - anchorX);
		float h = Math.max(min, topSide ? anchorY - y : y - anchorY);
		if (isFixed()) {
			float aspect = (float) outputX / outputY;
			// Grows the side that is short for the ratio, then shrinks both to fit maxW and then
			// maxH; e.g. aspect 2 with w 100 and h 80 gives w 160, and maxW 120 then gives 120x60.
			if (w / h > aspect) {
				h = w / aspect;
			} else {
				w = h * aspect;
			}
			if (w > maxW) {
				w = maxW;
				h = w / aspect;
			}
			if (h > maxH) {
				h = maxH;
				w = h * aspect;
			}
		} else {
			w = Math.min(w, maxW);
			h = Math.min(h, maxH);
		}
		frame.set(leftSide ? anchorX - w : anchorX, topSide ? anchorY - h : anchorY,
				leftSide ? anchorX : anchorX + w, topSide ? anchorY : anchorY + h);
	}
}
