/*
 * Plays the voice clip of a bound TweetItem with an Android MediaPlayer, and downloads the clip
 * first when no local file exists. play() checks the disk through audioFileIsExit. On a miss,
 * prepareAndPlay starts a download, and the success callback posts to VoiceHandler, which calls
 * play() again now that the file is present. A player is tied to one tweet, so calling play()
 * after binding another tweet releases the old player before building a new one. Events go to the
 * MediaplayerListener, and a one-second task reports the position while a listener is set.
 */
package cn.teldebex.xiaoxin.media;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.dorrolor.foxioc.bean.BeanFactory;
import cn.dorrolor.foxioc.xmlbeanfactory.XmlBeanFactory;
import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.manager.MediaDownloadManager;
import cn.teldebex.xiaoxin.manager.utils.Constants;
import cn.teldebex.xiaoxin.model.TweetItem;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.model.FoxAudio;
import com.cysano.foxutils.model.FoxMedia;
import com.cysano.foxutils.tool.HttpUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class MediaPlayerImpl implements XxinMediaPlayer<TweetItem> {

	private static final String TAG = "MediaPlayerImpl";
	/**
	 * 语音资源下载成功
	 */
	private static final int VIEW_STATE_VOICE_DOWNLOAD_SUCCESS = 0;
	/**
	 * 语音资源下载失败
	 */
	private static final int VIEW_STATE_VOICE_DOWNLOAD_FAILED = 1;
	/**
	 * 语音资源对象
	 */
	private FoxAudio audio;
	private static HttpUtils httpUtils;
	/**
	 * 媒体下载
	 */
	private MediaDownloadManager manager;
	/**
	 * 媒体播放器
	 */
	private InternalMediaPlayer mCurrentMediaPlayer;

	/**
	 * 状态监听器
	 */
	private MediaplayerListener<TweetItem> mPlayerListener;
	/**
	 * 绑定的音频对象
	 */
	private TweetItem item;
	/**
	 * 下载语音历史
	 */
	private Map<String, TweetItem> downloadHistory = new HashMap<String, TweetItem>();

	private static BeanFactory beanFactory;

	static {
		// Runs once, when the class is loaded. It builds the bean factory from beans.xml with the
		// application context, so AppContext.getInstance() must already work at that point, and it
		// takes the shared HttpUtils whose host prefixes the download URLs.
		if (beanFactory == null) {
			beanFactory = new XmlBeanFactory("beans.xml",
					AppContext.getInstance());
			httpUtils = (HttpUtils) beanFactory.getBean("httpUtils");
		}

	}

	/**
	 * 更新语音播放进度的任务
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		// Reports whole seconds, because the millisecond position is divided with integer
		// division: 2500 ms reports 2. The task reposts itself only while a listener is set.
		// cleanMedia removes it before the player is released.
		public void run() {
			if (mPlayerListener != null) {
				if (mCurrentMediaPlayer != null) {
					mPlayerListener.onVoiceProgress(mCurrentMediaPlayer
							.getCurrentPosition() / 1000);
				}
				mHandler.postDelayed(this, 1000);
			}
		}
	};

	private VoiceHandler mHandler;

	public MediaPlayerImpl() {
		manager = MediaDownloadManager.getInstance(AppContext.getInstance());
		manager.setOnFileDownloadListener(null).setOnFileSaveListener(null);
		// The default Handler constructor binds to the current thread's Looper, so download
		// results run play() on the thread that built this object; construct it on a Looper
		// thread.
		mHandler = new VoiceHandler(this);
	}

	@Override
	public void bindAudioSource(TweetItem item) {
		// Only stores the source; a running player keeps playing until play() or stop() is called.
		// A null item clears audio, so play() then logs and returns.
		this.item = item;
		if (item != null) {
			audio = item.getVoice();
		} else {
			audio = null;
		}
	}

	@Override
	public TweetItem getBindedAudioSource() {
		return item;
	}

	private void prepareAndPlay() {
		if (mPlayerListener != null) {
			mPlayerListener.onVoicePrepare();
		}
		// The URL joins the host, a fixed path segment and audio.obj, which must be a String or
		// the cast throws ClassCastException.
		audio.setUrl(Constants.buildAudioUrl(httpUtils.getHost()
						+ "xiaoxun/", (String) audio.obj));
		// A fresh listener is installed on every call. Success posts the media so play() runs
		// again. An already present file only drops its history entry and posts nothing. Failure
		// posts the tweet recorded in downloadHistory under the media id, so the right tweet is
		// reported even after another item has been bound.
		manager.setOnMediaDownloadListener(new MediaDownloadManager.OnVoiceDownloadListener<FoxMedia>() {

			@Override
			public void onMediaDownloaded(FoxMedia foxMedia) {
				downloadHistory.remove(foxMedia.getId());
				Message msg = new Message();
				msg.obj = foxMedia;
				msg.what = VIEW_STATE_VOICE_DOWNLOAD_SUCCESS;
				mHandler.sendMessage(msg);
			}

			@Override
			public void onMediaAlreadyExist(FoxMedia foxMedia) {
				downloadHistory.remove(foxMedia.getId());
			}

			@Override
			public void onVoiceDownloadFailed(FoxMedia foxMedia) {
				TweetItem tweet = downloadHistory.get(foxMedia.getId());
				if (tweet != null) {
					Message msg = new Message();
					msg.obj = tweet;
					msg.what = VIEW_STATE_VOICE_DOWNLOAD_FAILED;
					mHandler.sendMessage(msg);
				}
			}
		});
		manager.download(audio);
		downloadHistory.put(audio.getId(), item);
	}

	@Override
	public void play() {
		if (audio == null) {
			Log.e(TAG, "voice resources is null");
			return;
		}
		// audioFileIsExit also sets audio's file name and uri, which build reads through
		// item.getVoice(), so this check must come before build.
		if (!audioFileIsExit(audio)) {
			prepareAndPlay();
		} else {
			if (mPlayerListener != null) {
				mPlayerListener.onVoiceStart();
			}
			if (mCurrentMediaPlayer == null) {
				mCurrentMediaPlayer = build(item);
			}
			// A player built for another tweet is released, and onVoiceStop is sent with that old
			// tweet, before a player is built for the bound item.
			if (mCurrentMediaPlayer != null
					&& item != mCurrentMediaPlayer.item) {
				cleanMedia(mCurrentMediaPlayer.item);
				mCurrentMediaPlayer = build(item);
			}
			// If the same item is already playing, nothing more happens; a paused player resumes.
			// The progress task is removed first so that repeated calls never leave two copies
			// posted.
			if (mCurrentMediaPlayer != null
					&& !mCurrentMediaPlayer.isPlaying()) {
				mHandler.removeCallbacks(mUpdateTimeTask);
				mHandler.postDelayed(mUpdateTimeTask, 1000);
				mCurrentMediaPlayer.start();
			}

		}

	}

	private class InternalMediaPlayer extends MediaPlayer {
		private TweetItem item;
	}

	/**
	 * Returns a prepared player for the tweet's local uri, or null. An empty uri fires
	 * onVoiceStreamError and stops the current player. An IOException releases the new player and
	 * reports the tweet as failed. prepare() is synchronous and blocks the caller.
	 */
	private InternalMediaPlayer build(final TweetItem item) {
		String path = null;
		InternalMediaPlayer mediaPlayer = new InternalMediaPlayer();
		path = item.getVoice().getUri();

		if (StringUtils.isEmpty(path)) {
			if (mPlayerListener != null) {
				mPlayerListener.onVoiceStreamError();
			}
			stop();
			mediaPlayer = null;
		} else {
			mediaPlayer.item = item;
			mediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer arg0) {
							MediaPlayerImpl.this.stop();
						}
					});
			try {
				mediaPlayer.setDataSource(item.getVoice().getUri());

				mediaPlayer.prepare();
			} catch (IOException e) {
				mediaPlayer.release();
				mediaPlayer = null;
				notifyVoicePlayFailed(item);
			}
		}
		return mediaPlayer;
	}

	@Override
	public boolean isPlaying() {
		return mCurrentMediaPlayer == null ? false : mCurrentMediaPlayer
				.isPlaying();
	}

	@Override
	public void stop() {
		// Falls back to the bound item when no player exists, but onVoiceStop is sent only when a
		// player is present.
		cleanMedia(mCurrentMediaPlayer != null ? mCurrentMediaPlayer.item : item);
	}

	@Override
	public void pause() {
		if (mCurrentMediaPlayer != null && mCurrentMediaPlayer.isPlaying()) {
			mCurrentMediaPlayer.pause();
			if (mPlayerListener != null) {
				mPlayerListener.onVoicePause();
			}
		}
	}

	@Override
	public void next() {
	}

	@Override
	public void prev() {
	}

	@Override
	public void setListener(MediaplayerListener<TweetItem> mediaplayerListener) {
		this.mPlayerListener = mediaplayerListener;
	}

	@Override
	public void forward(int time) {
		// The time is in milliseconds: at 5000 ms, forward(2000) seeks to 7000 and rewind(2000)
		// seeks to 3000.
		mCurrentMediaPlayer.seekTo(mCurrentMediaPlayer.getCurrentPosition()
				+ time);
	}

	@Override
	public void rewind(int time) {
		mCurrentMediaPlayer.seekTo(mCurrentMediaPlayer.getCurrentPosition()
				- time);
	}

	private void cleanMedia(TweetItem item) {
		mHandler.removeCallbacks(mUpdateTimeTask);
		if (mCurrentMediaPlayer != null) {
			try {
				// stop() throws IllegalStateException in states that don't allow stopping. The
				// exception is logged, and the finally block still notifies the listener, releases
				// the player and clears the field.
				mCurrentMediaPlayer.stop();
			} catch (IllegalStateException e) {
				Log.e(TAG, e.getMessage());
			} finally {
				if (mPlayerListener != null) {
					mPlayerListener.onVoiceStop(item);
				}
				mCurrentMediaPlayer.release();
				mCurrentMediaPlayer = null;
			}
		}
	}

	/**
	 * 音频播放异常
	 * 
	 * @param tweet
	 */
	private void notifyVoicePlayFailed(TweetItem tweet) {
		if (mPlayerListener != null) {
			mPlayerListener.onVoiceStop(tweet);
			mPlayerListener.onVoiceStreamError();
		}
	}

	/**
	 * 检查音频资源是否存在
	 */
	private boolean audioFileIsExit(FoxMedia foxMedia) {
		// Sets the media's suffix on its file name, stores the name and the uri, then checks the
		// disk. With suffix amr, "abc.mp3" becomes "abc.amr", "abc" becomes "abc.amr", and
		// "a.b.mp3" becomes "a.b.mp3.amr". An empty name falls back to the id. A two-part name
		// comes out the same on a repeat call. Path and name are joined directly, so the path must
		// end with a separator.
		String currentFileSavePath = foxMedia.getFilePath();
		String currentFileSaveName = foxMedia.getFileName();
		if (StringUtils.isEmpty(currentFileSaveName)) {
			currentFileSaveName = foxMedia.getId();
		}
		String[] strs = currentFileSaveName.split("[.]");
		if (strs != null && strs.length == 2) {
			currentFileSaveName = strs[0] + "." + foxMedia.suffix;
		} else
			currentFileSaveName = currentFileSaveName + "." + foxMedia.suffix;
		foxMedia.setFileName(currentFileSaveName);
		foxMedia.setUri(currentFileSavePath + foxMedia.getFileName());
		File file = new File(foxMedia.getUri());
		return file.exists();
	}

	/**
	 * 音频播放UI更新Handler
	 */
	private static class VoiceHandler extends Handler {
		/**
		 * Holds the player weakly so queued messages don't keep it alive; once the player is
		 * collected, messages are dropped.
		 */
		WeakReference<MediaPlayerImpl> mediaImplReference;

		public VoiceHandler(MediaPlayerImpl mediaImpl) {
			mediaImplReference = new WeakReference<MediaPlayerImpl>(mediaImpl);
		}

		public void handleMessage(Message msg) {
			MediaPlayerImpl mMediaPlay = mediaImplReference.get();
			switch (msg.what) {
			case VIEW_STATE_VOICE_DOWNLOAD_SUCCESS:
				if (mMediaPlay != null) {
					mMediaPlay.play();
				}
				break;
			case VIEW_STATE_VOICE_DOWNLOAD_FAILED:
				if (msg.obj != null && mMediaPlay != null) {
					mMediaPlay.notifyVoicePlayFailed((TweetItem) msg.obj);
				}
				break;
			}
		}
	};

}
