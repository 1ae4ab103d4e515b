/*
 * Turns emoticon tags in text into inline drawable images for a TextView, and turns the shown
 * images back into tags for copying. tags and names are parallel arrays: setImgTextView swaps each
 * tags[i] for an img element whose source is names[i], imageGetter resolves that source to a
 * drawable resource, and getImageSpan maps each image's source back through names to tags.
 */
package com.cysano.foxutils.tool;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Comparator;

/**
 * 表情文字与图片的转换。tags[i]是文本中的表情标签，names[i]是对应的drawable资源名。
 */
public class ImageSpanUtils {

	private Context context;

	private String[] tags;

	private String[] names;

	/**
	 * 表情图片的宽高，为0时使用图片自身大小
	 */
	private int width;

	private int height;

	private Html.ImageGetter imageGetter = new Html.ImageGetter() {

		@Override
		public Drawable getDrawable(String source) {
			// Looks up a drawable by resource name; an unknown name gives id 0 and a null
			// drawable.
			int resId = context.getResources().getIdentifier(source,
					"drawable", context.getPackageName());
			if (resId == 0) {
				return null;
			}
			Drawable drawable = context.getResources().getDrawable(resId);
			// Both sizes must be positive to scale; a zero in either keeps the drawable's own
			// size.
			if (width > 0 && height > 0) {
				drawable.setBounds(0, 0, width, height);
			} else {
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
						drawable.getIntrinsicHeight());
			}
			return drawable;
		}
	};

	public ImageSpanUtils(Context context, String[] tags, String[] names) {
		this(context, tags, names, 0, 0);
	}

	public ImageSpanUtils(Context context, String[] tags, String[] names,
			int width, int height) {
		this.context = context;
		this.tags = tags;
		this.names = names;
		this.width = width;
		this.height = height;
	}

	/**
	 * 把HTML文本中的表情标签显示为图片
	 */
	public void setImgTextView(TextView textView, String text) {
		if (text == null) {
			textView.setText(null);
			return;
		}
		for (int i = 0; i < tags.length; i++) {
			// Tags are replaced in array order over the whole text, and every occurrence of a tag
			// becomes the same img element.
			text = text.replace(tags[i], "<img src=\"" + names[i] + "\"/>");
		}
		textView.setText(Html.fromHtml(text, imageGetter, null));
	}

	/**
	 * 控件中显示的文字，表情图片换回表情标签，用于复制。withoutName为true时去掉第一个": "及之前的
	 * 用户名部分。
	 */
	public String getImageSpan(TextView textView, boolean withoutName) {
		CharSequence text = textView.getText();
		StringBuilder builder = new StringBuilder(text);
		if (text instanceof Spanned) {
			final Spanned spanned = (Spanned) text;
			ImageSpan[] spans = spanned.getSpans(0, spanned.length(),
					ImageSpan.class);
			// Replaced from the end, so the earlier offsets stay valid.
			Arrays.sort(spans, new Comparator<ImageSpan>() {
				@Override
				public int compare(ImageSpan a, ImageSpan b) {
					return spanned.getSpanStart(b) - spanned.getSpanStart(a);
				}
			});
			for (ImageSpan span : spans) {
				// Spans whose source is not in names keep the text that fromHtml put in their
				// place.
				int index = Arrays.asList(names).indexOf(span.getSource());
				if (index >= 0) {
					builder.replace(spanned.getSpanStart(span),
							spanned.getSpanEnd(span), tags[index]);
				}
			}
		}
		String result = builder.toString();
		if (withoutName) {
			// Only the first ": " splits, e.g. "user: a: b" becomes "a: b"; text without it is
			// returned whole.
			int index = result.indexOf(": ");
			if (index >= 0) {
				result = result.substring(index + 2);
			}
		}
		return result;
	}

}
