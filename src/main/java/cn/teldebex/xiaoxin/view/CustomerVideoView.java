/*
 * Plays one video at a time on this surface and acts as the MediaController's player. setVideoURI
 * releases any earlier player, builds a new one with the stored listeners and starts asynchronous
 * preparation. The surface callbacks attach or detach the display whenever the surface comes or
 * goes, so it does not matter whether the surface or setVideoURI comes first. Every playback
 * control checks the prepared flag first, and until preparation ends it does nothing or returns a
 * neutral value.
 */
package cn.teldebex.xiaoxin.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.MediaController;

import java.io.IOException;

/**
 * A video surface that, unlike VideoView, hands its MediaPlayer to the caller: setVideoURI
 * returns the player, which the caller releases. The player is prepared asynchronously and
 * draws on this view's surface once the surface exists.
 */
public class CustomerVideoView extends SurfaceView implements
		MediaController.MediaPlayerControl, SurfaceHolder.Callback {

	private MediaPlayer mediaPlayer;
	private MediaController mediaController;
	private SurfaceHolder surfaceHolder;
	/**
	 * False from setVideoURI until the current player reports onPrepared. MediaPlayer rejects
	 * start, seek and position calls before it is prepared, so each control below checks this flag
	 * first.
	 */
	private boolean prepared;

	/**
	 * Held so setVideoURI can install them on each new player; the completion, error and info
	 * setters also push theirs to a player that already exists.
	 */
	private MediaPlayer.OnPreparedListener onPreparedListener;
	private MediaPlayer.OnCompletionListener onCompletionListener;
	private MediaPlayer.OnErrorListener onErrorListener;
	private MediaPlayer.OnInfoListener onInfoListener;

	public CustomerVideoView(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public CustomerVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	public CustomerVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		getHolder().addCallback(this);
	}

	public void setMediaController(MediaController controller) {
		mediaController = controller;
		controller.setMediaPlayer(this);
		// The controller anchors to the parent when the parent is a View, otherwise to this view
		// itself.
		controller.setAnchorView(getParent() instanceof View ? (View) getParent() : this);
	}

	/**
	 * Not pushed to the player: setVideoURI installs a wrapper that reads this field when
	 * preparation ends, so a listener set after setVideoURI still gets the callback.
	 */
	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		onPreparedListener = l;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
		onCompletionListener = l;
		if (mediaPlayer != null) {
			mediaPlayer.setOnCompletionListener(l);
		}
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
		onErrorListener = l;
		if (mediaPlayer != null) {
			mediaPlayer.setOnErrorListener(l);
		}
	}

	public void setOnInfoListener(MediaPlayer.OnInfoListener l) {
		onInfoListener = l;
		if (mediaPlayer != null) {
			mediaPlayer.setOnInfoListener(l);
		}
	}

	/**
	 * Starts preparing the video at uri and returns its player. A source that cannot be opened
	 * is reported to the error listener.
	 */
	public MediaPlayer setVideoURI(Uri uri) {
		// Releasing here makes any player returned by an earlier call unusable, so the caller must
		// stop using it.
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		prepared = false;
		final MediaPlayer player = new MediaPlayer();
		mediaPlayer = player;
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				prepared = true;
				if (onPreparedListener != null) {
					onPreparedListener.onPrepared(mp);
				}
			}
		});
		player.setOnCompletionListener(onCompletionListener);
		player.setOnErrorListener(onErrorListener);
		player.setOnInfoListener(onInfoListener);
		try {
			player.setDataSource(getContext(), uri);
			// Before surfaceCreated there is no holder; surfaceCreated attaches the display later.
			if (surfaceHolder != null) {
				player.setDisplay(surfaceHolder);
			}
			player.setScreenOnWhilePlaying(true);
			player.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
			if (onErrorListener != null) {
				onErrorListener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			}
		}
		return player;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Only a press toggles the controller. Returning true for every event keeps the rest of
		// each gesture coming to this view, and it also consumes taps made before preparation.
		if (prepared && mediaController != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
			if (mediaController.isShowing()) {
				mediaController.hide();
			} else {
				mediaController.show();
			}
		}
		return true;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceHolder = holder;
		if (mediaPlayer != null) {
			mediaPlayer.setDisplay(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Clearing both keeps the player from drawing to a surface that is gone, and lets the next
		// surfaceCreated reattach the display.
		surfaceHolder = null;
		if (mediaPlayer != null) {
			mediaPlayer.setDisplay(null);
		}
	}

	@Override
	public void start() {
		if (prepared) {
			mediaPlayer.start();
		}
	}

	@Override
	public void pause() {
		if (prepared && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
	}

	@Override
	public int getDuration() {
		// Before preparation the duration reads -1 and the position reads 0.
		return prepared ? mediaPlayer.getDuration() : -1;
	}

	@Override
	public int getCurrentPosition() {
		return prepared ? mediaPlayer.getCurrentPosition() : 0;
	}

	@Override
	public void seekTo(int pos) {
		if (prepared) {
			mediaPlayer.seekTo(pos);
		}
	}

	@Override
	public boolean isPlaying() {
		return prepared && mediaPlayer.isPlaying();
	}

	@Override
	public int getBufferPercentage() {
		// Buffering is not tracked, so the controller always sees 0.
		return 0;
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public int getAudioSessionId() {
		return mediaPlayer != null ? mediaPlayer.getAudioSessionId() : 0;
	}
}
