/*
 * Drives a MediaRecorder and, while it records, polls its peak amplitude every 200 ms on the
 * handler's thread to pick a picture for the level view. startRecording posts the polling task,
 * which reschedules itself until stopRecording clears the flag and removes it; stopRecording also
 * releases the recorder, so one instance records only once.
 */
package com.cysano.foxutils.media;

import android.media.MediaRecorder;
import android.os.Handler;
import android.widget.ImageView;

import java.io.IOException;

/**
 * 录音。录音时按音量切换effectView的图片，图片依次对应从小到大的音量。
 * MediaRecorder须已设置好音源、格式和输出文件。
 */
public class VoiceRecorder {

	/**
	 * 刷新音量图片的间隔(毫秒)
	 */
	private static final long EFFECT_INTERVAL = 200;

	private MediaRecorder mediaRecorder;

	private ImageView effectView;

	private int[] effectPicResources;

	private long startTime;

	private long stopTime;

	private boolean recording;

	/**
	 * 构造时所在线程的Handler，音量图片在这个线程更新
	 */
	private Handler handler = new Handler();

	private Runnable effectRunnable = new Runnable() {

		@Override
		public void run() {
			if (!recording) {
				return;
			}
			int amplitude = 0;
			try {
				// getMaxAmplitude returns the peak since its previous call, so each tick shows the
				// loudest sample of the last interval.
				amplitude = mediaRecorder.getMaxAmplitude();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			// 0..32767 is spread over the pictures, e.g. with 10 pictures 16384 shows index 5.
			int index = amplitude * effectPicResources.length / 32768;
			// The divisor 32768 keeps the top amplitude on the last picture, e.g. 32767 with 10
			// pictures gives index 9.
			effectView.setImageResource(effectPicResources[index]);
			handler.postDelayed(this, EFFECT_INTERVAL);
		}
	};

	public VoiceRecorder(MediaRecorder mediaRecorder, ImageView effectView,
			int[] effectPicResources) {
		this.mediaRecorder = mediaRecorder;
		this.effectView = effectView;
		this.effectPicResources = effectPicResources;
	}

	public void startRecording() throws IllegalStateException, IOException {
		// prepare must come before start in MediaRecorder's state order.
		mediaRecorder.prepare();
		mediaRecorder.start();
		startTime = System.currentTimeMillis();
		recording = true;
		if (effectView != null && effectPicResources != null
				&& effectPicResources.length > 0) {
			handler.post(effectRunnable);
		}
	}

	/**
	 * 停止并释放录音器
	 */
	public void stopRecording() throws IllegalStateException {
		if (recording) {
			stopTime = System.currentTimeMillis();
			recording = false;
		}
		handler.removeCallbacks(effectRunnable);
		try {
			mediaRecorder.stop();
		} finally {
			// release runs even when stop throws, which stop does when nothing valid was recorded.
			mediaRecorder.release();
		}
	}

	/**
	 * 录音时长，整秒
	 */
	public int getRecordDuration() {
		// Integer division truncates, so 2999 ms reports 2 seconds.
		return (int) ((stopTime - startTime) / 1000);
	}

}
