package com.cysano.foxui.widget.lang;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.util.HashMap;

/**
 * The letter index beside a sorted list: "#" and A to Z from top to bottom. Touching or sliding
 * over it reports the letter under the finger and scrolls the list to the first row of that
 * letter.
 */
public class QuickAlphabeticBar extends View {
	private static final String[] LETTERS = { "#", "A", "B", "C", "D", "E", "F", "G", "H",
			"I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X",
			"Y", "Z" };

	private float hight;
	private ListView listView;
	private HashMap<String, Integer> alphaIndexer;
	private OnLetterListener onLetterListener;
	private String pressedLetter;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public QuickAlphabeticBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.GRAY);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * The height over which the letters are spread; without it the view's own height is used.
	 */
	public void setHight(float hight) {
		this.hight = hight;
		invalidate();
	}

	/**
	 * The list scrolled to the pressed letter.
	 */
	public void setListView(ListView listView) {
		this.listView = listView;
	}

	/**
	 * Maps each letter to the position of its first row in the list.
	 */
	public void setAlphaIndexer(HashMap<String, Integer> alphaIndexer) {
		this.alphaIndexer = alphaIndexer;
	}

	public void setOnLetterListener(OnLetterListener onLetterListener) {
		this.onLetterListener = onLetterListener;
	}

	private float letterHeight() {
		float total = hight > 0 ? hight : getHeight();
		return total / LETTERS.length;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cell = letterHeight();
		paint.setTextSize(cell * 0.8f);
		float x = getWidth() / 2f;
		for (int i = 0; i < LETTERS.length; i++) {
			paint.setFakeBoldText(LETTERS[i].equals(pressedLetter));
			canvas.drawText(LETTERS[i], x, cell * (i + 1) - cell * 0.2f, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			int index = (int) (event.getY() / letterHeight());
			index = Math.max(0, Math.min(LETTERS.length - 1, index));
			String letter = LETTERS[index];
			if (!letter.equals(pressedLetter)) {
				pressedLetter = letter;
				if (listView != null && alphaIndexer != null
						&& alphaIndexer.containsKey(letter)) {
					listView.setSelection(alphaIndexer.get(letter));
				}
				if (onLetterListener != null) {
					onLetterListener.onLetterPressed(letter);
				}
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			String released = pressedLetter;
			pressedLetter = null;
			if (onLetterListener != null) {
				onLetterListener.onLetterReleased(released);
			}
			invalidate();
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	public interface OnLetterListener {
		/**
		 * The finger is on letter s.
		 */
		void onLetterPressed(String s);

		/**
		 * The finger left the bar; s is the letter it was last on.
		 */
		void onLetterReleased(String s);
	}
}
