/*
 * An image media item that adds a thumbnail suffix and an in-memory bitmap to FoxMedia.
 */
package com.cysano.foxutils.model;

import android.graphics.Bitmap;

import com.google.gson.annotations.Expose;

/**
 * 图片，bitmap只在内存中保存
 */
public class FoxBitmap extends FoxMedia {

	private static final long serialVersionUID = 1L;

	/**
	 * 缩略图的后缀，带点
	 */
	@Expose
	private String thumbSuffix;

	/**
	 * transient keeps the bitmap out of Java serialization, so a copy read back has a null bitmap.
	 */
	private transient Bitmap bitmap;

	public String getThumbSuffix() {
		return thumbSuffix;
	}

	public void setThumbSuffix(String thumbSuffix) {
		this.thumbSuffix = thumbSuffix;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

}
