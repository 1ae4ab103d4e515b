/*
 * An audio media item that adds a length and a playback progress, both in seconds, to the
 * inherited FoxMedia fields, all marked with Gson's Expose.
 */
package com.cysano.foxutils.model;

import com.google.gson.annotations.Expose;

/**
 * 音频，长度以秒计
 */
public class FoxAudio extends FoxMedia {

	private static final long serialVersionUID = 1L;

	@Expose
	private long length;

	/**
	 * 播放进度，以秒计
	 */
	@Expose
	private int progress;

	public long getLength() {
		return length;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

}
