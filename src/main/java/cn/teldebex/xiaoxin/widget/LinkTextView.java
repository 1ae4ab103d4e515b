package cn.teldebex.xiaoxin.widget;

import android.content.Context;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cysano.foxutils.tool.ImageSpanUtils;

import java.util.regex.Matcher;

/**
 * Text with emotion pictures in which web addresses are links. A tap on a link goes to the
 * OnLinkClickListener; when there is none, or it returns false, the address opens in the
 * browser. A touch outside the links is handled like on a plain TextView, so long clicks on the
 * text still work.
 */
public class LinkTextView extends TextView {

	private OnLinkClickListener linkClickListener;

	private ClickableSpan pressedLink;

	public LinkTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setLinkClickListener(OnLinkClickListener linkClickListener) {
		this.linkClickListener = linkClickListener;
	}

	/**
	 * Shows the text with its emotion tags as pictures and its web addresses as links.
	 */
	public void setLinkText(ImageSpanUtils imageSpanUtils, String text) {
		imageSpanUtils.setImgTextView(this, text);
		SpannableString spannable = new SpannableString(getText());
		Matcher matcher = Patterns.WEB_URL.matcher(spannable.toString());
		while (matcher.find()) {
			spannable.setSpan(new LinkSpan(matcher.group()), matcher.start(), matcher.end(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		setText(spannable);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			pressedLink = findLink(event);
			if (pressedLink != null) {
				return true;
			}
		} else if (pressedLink != null) {
			if (action == MotionEvent.ACTION_UP) {
				ClickableSpan link = pressedLink;
				pressedLink = null;
				if (link == findLink(event)) {
					link.onClick(this);
				}
				return true;
			}
			if (action == MotionEvent.ACTION_CANCEL) {
				pressedLink = null;
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	private ClickableSpan findLink(MotionEvent event) {
		Layout layout = getLayout();
		if (layout == null || !(getText() instanceof Spanned)) {
			return null;
		}
		int x = (int) event.getX() - getTotalPaddingLeft() + getScrollX();
		int y = (int) event.getY() - getTotalPaddingTop() + getScrollY();
		int line = layout.getLineForVertical(y);
		if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) {
			return null;
		}
		int offset = layout.getOffsetForHorizontal(line, x);
		ClickableSpan[] links = ((Spanned) getText()).getSpans(offset, offset, ClickableSpan.class);
		return links.length > 0 ? links[0] : null;
	}

	private class LinkSpan extends URLSpan {

		LinkSpan(String url) {
			super(url);
		}

		@Override
		public void onClick(View widget) {
			if (linkClickListener == null || !linkClickListener.onLinkClick(getURL())) {
				if (getURL().contains("://")) {
					super.onClick(widget);
				} else {
					new URLSpan("http://" + getURL()).onClick(widget);
				}
			}
		}
	}

	/**
	 * Gets the address of a tapped link; returns true when it has handled it.
	 */
	public interface OnLinkClickListener {
		boolean onLinkClick(String url);
	}

}
