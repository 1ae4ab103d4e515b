/*
 * Plays, stops, pauses and resumes one audio file at a time from commands sent through
 * startService, sharing one static MediaPlayer. onStartCommand reads the operation code, path and
 * item id from the intent extras. If the path differs from the current one, it stops a player that
 * is still playing and marks the audio as changed. It then dispatches to one of four private
 * methods. Each method reports the new state to AppContext.audioListenerExecute with code 1 for
 * playing, 2 for stopped or 3 for paused. A failure while starting playback shows a warning toast
 * posted to the main thread.
 */
package cn.teldebex.xiaoxin.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.R;
import cn.teldebex.xiaoxin.widget.FoxToast;

import com.cysano.foxutils.tool.PhoneUtils;

import java.io.IOException;

public class AudioService extends Service {

	/**
	 * Static, so the player outlives one service instance. stopAudio releases it and sets it to
	 * null, which is why pause and resume check for null before use.
	 */
	private static MediaPlayer mediaPlayer;
	// 当前播放语音的路径
	private String audioPath;
	// 当前项的id
	private String itemId;
	/**
	 * Operation code from the extra key_audios_op: 1 plays, 2 stops, 3 pauses and 4 resumes. A
	 * missing key reads as 0 and falls to default, which does nothing.
	 */
	private int audioOperation;
	// 判断是否正在播放的语音是否已经更改
	private static boolean isAudioChange;
	private Handler handler;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		// 正在播放的语音没有更改
		isAudioChange = false;
		Bundle bundle = intent.getExtras();
		audioOperation = bundle.getInt("key_audios_op"); // 正在播放的语音操作
		// 如果接受的语音路径与正在播放的不一致
		if (!TextUtils.equals(audioPath, bundle.getString("key_audios_path"))) {
			// 如果有正在播放的；则先停止正在播放的，在播放新的
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				stopAudio();
			}
			// 正在播放的语音改变了
			isAudioChange = true;
			audioPath = bundle.getString("key_audios_path");
		}
		// The item id is replaced on every command, even when the path is unchanged, so later
		// listener calls report the newest id.
		itemId = bundle.getString("key_audios_item_id");
		switch (audioOperation) {
		case 1:
			playAudio();
			break;
		case 2:
			stopAudio();
			break;
		case 3:
			pauseAudio();
			break;
		case 4:
			continuToPlayAudio();
			break;
		default:
			break;

		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 初始化播放器，如果播放器在播放，并且播放内容改变了，则新建实例
	 */
	private void initPlayer() {
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
		} else if (mediaPlayer.isPlaying() && isAudioChange) {
			mediaPlayer = new MediaPlayer();
		}
		// Routing the natural end of playback through stopAudio releases the player and sends code
		// 2 to the listeners.
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stopAudio();
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 在UI线程中显示错误消息
	 * 
	 * @param errorMsg
	 */
	private void sendErrorMessage(final String errorMsg) {
		// Posting to the main-looper handler lets this be called from any thread while the toast
		// is still shown on the UI thread.
		handler.post(new Runnable() {

			@Override
			public void run() {
				FoxToast.showWarning(getApplicationContext(),
						errorMsg, Toast.LENGTH_SHORT);
			}
		});
	}

	/** 播放录音 */
	private void playAudio() {
		initPlayer();
		try {
			// If any of the four exceptions is thrown, the player is stopped and released, a
			// broken-audio warning is shown, and the listeners get code 2 instead of code 1.
			PhoneUtils.playAudio(mediaPlayer, audioPath);
			((AppContext) getApplication()).audioListenerExecute(
					1, itemId, audioPath);

		} catch (IllegalArgumentException e) {
			stopAudio();
			sendErrorMessage(getString(R.string.ex_audio_is_broken));
			e.printStackTrace();
			return;
		} catch (SecurityException e) {
			stopAudio();
			sendErrorMessage(getString(R.string.ex_audio_is_broken));
			e.printStackTrace();
			return;
		} catch (IllegalStateException e) {
			stopAudio();
			sendErrorMessage(getString(R.string.ex_audio_is_broken));
			e.printStackTrace();
			return;
		} catch (IOException e) {
			stopAudio();
			sendErrorMessage(getString(R.string.ex_audio_is_broken));
			e.printStackTrace();
			return;
		}
	}

	/** 停止播放录音 */
	private void stopAudio() {
		if (mediaPlayer != null) {
			// stop() can throw IllegalStateException on a player that never started. Catching it
			// lets release and the null reset still run.
			try {
				mediaPlayer.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			mediaPlayer.release();
			mediaPlayer = null;
			((AppContext) getApplication()).audioListenerExecute(
					2, itemId, audioPath);
		}
	}

	/** 暂停播放语音 */
	private void pauseAudio() {
		if (mediaPlayer != null) {
			// Pausing keeps the player, so a later operation 4 resumes it through start() from the
			// same position.
			mediaPlayer.pause();
			((AppContext) getApplication()).audioListenerExecute(
					3, itemId, audioPath);
		}
	}

	/** 继续播放录音 */
	private void continuToPlayAudio() {
		if (mediaPlayer != null) {
			mediaPlayer.start();
			((AppContext) getApplication()).audioListenerExecute(
					1, itemId, audioPath);
		}
	}

}
