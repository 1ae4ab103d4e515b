/*
 * Owns the app's tweet audio player as a started service. onCreate builds a MediaPlayerImpl,
 * publishes it through AppContext, and registers a call-state listener that pauses playback
 * whenever the phone leaves the idle state. Start intents with any action other than stop first
 * rebind the player to AppContext's current audio source if it changed, and the play action then
 * starts playback. Player events arrive at an inner listener that forwards each callback to every
 * non-null listener in the list shared through AppContext. onDestroy clears the shared player
 * reference, stops playback and unregisters the call listener.
 */
package cn.teldebex.xiaoxin.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import cn.teldebex.xiaoxin.AppContext;
import cn.teldebex.xiaoxin.media.MediaPlayerImpl;
import cn.teldebex.xiaoxin.media.MediaplayerListener;
import cn.teldebex.xiaoxin.media.XxinMediaPlayer;
import cn.teldebex.xiaoxin.model.TweetItem;

import java.util.List;

public class PlayerService extends Service {

    public static final String ACTION_PLAY = "play";
    public static final String ACTION_STOP = "stop";
    public static final String ACTION_BIND_LISTENER = "bind_listener";

    /**
     * Created in onCreate and set to null in onDestroy; the call-state callback checks for null so
     * that a call event at that point does nothing.
     */
    private XxinMediaPlayer<TweetItem> mediaPlayer;
    private TelephonyManager mTelephonyManager;
    private PhoneStateListener mPhoneStateListener;

    /**
     * 绑定到此player的监听器列表
     */
    private List<MediaplayerListener<TweetItem>> mRemoteListeners;

    /**
     * Returning null means the service cannot be bound, so clients drive it only through start
     * intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate() {
        super.onCreate();
        mediaPlayer = new MediaPlayerImpl();
        // The listener is set before anything can play, so every player event passes through
        // mServiceListener to the remote listeners.
        mediaPlayer.setListener(mServiceListener);
        mTelephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // 获取实例
        mPhoneStateListener = new PhoneStateListener() {

            // 重写onCallStateChanged
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                // Ringing and off-hook both pause playback; returning to idle does not resume it.
                if (state != TelephonyManager.CALL_STATE_IDLE && mediaPlayer != null) {
                    mediaPlayer.pause();
                }
            }
        };
        // 调用TelephonyManager的listen方法
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        // Lets other components reach this player through AppContext; onDestroy resets it to null.
        AppContext.getInstance().setConcreteMediaPlayer(mediaPlayer);
        mRemoteListeners = AppContext.getInstance().getBindPlayerListener();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int behaviorFlag;
        // The system passes a null intent when it recreates a sticky service, and that case just
        // returns the default start behaviour.
        if (intent == null) {
            behaviorFlag = super.onStartCommand(intent, flags, startId);
        } else {
            String action = intent.getAction();
            if (action.equals(ACTION_STOP)) {
                // stopSelfResult stops the service only if startId is the most recent start
                // request, so a newer command keeps it running.
                stopSelfResult(startId);
                behaviorFlag = START_STICKY;
            } else {
                // This runs for play and for any other non-stop action, so the player follows the
                // current source even when nothing is played.
                updateVoiceSources();
                if (action.equals(ACTION_PLAY)) {
                    mediaPlayer.play();
                    // With START_NOT_STICKY, the system does not recreate the service if the
                    // process is killed after a play request.
                    behaviorFlag = START_NOT_STICKY;
                } else {
                    behaviorFlag = super.onStartCommand(intent, flags, startId);
                }
            }
        }
        return behaviorFlag;
    }

    private void updateVoiceSources() {
        // The sources are compared by reference, so rebinding happens only when AppContext returns
        // a different object from the one already bound.
        if (mediaPlayer.getBindedAudioSource() != AppContext.getInstance().getCurrentAudioSource())
            mediaPlayer.bindAudioSource(AppContext.getInstance().getCurrentAudioSource());
    }

    public void notifyVoiceStateChanged() {

    }

    @Override
    public void onDestroy() {
        // The shared reference is cleared before the player is stopped and dropped.
        AppContext.getInstance().setConcreteMediaPlayer(null);
        mediaPlayer.stop();
        mediaPlayer = null;
        // LISTEN_NONE removes the call-state callbacks registered in onCreate.
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

    /**
     * serivce内部的listener,用来监听player状态和通知绑定的listener们
     */
    private MediaplayerListener<TweetItem> mServiceListener = new MediaplayerListener<TweetItem>() {

        @Override
        public void onVoiceStreamError() {
            // Every callback follows this pattern: walk the shared list, skip null entries, and
            // pass the event on unchanged.
            for (MediaplayerListener<TweetItem> remote : mRemoteListeners) {
                if (remote != null)
                    remote.onVoiceStreamError();
            }
        }

        @Override
        public void onVoiceStop(TweetItem audioBean) {
            for (MediaplayerListener<TweetItem> remote : mRemoteListeners) {
                if (remote != null)
                    remote.onVoiceStop(audioBean);
            }
        }

        @Override
        public boolean onVoiceStart() {
            for (MediaplayerListener<TweetItem> remote : mRemoteListeners) {
                if (remote != null)
                    remote.onVoiceStart();
            }
            // The remote listeners' return values are ignored, and the service always answers
            // false to the player.
            return false;
        }

        @Override
        public void onVoiceProgress(int progress) {
            for (MediaplayerListener<TweetItem> remote : mRemoteListeners) {
                if (remote != null)
                    remote.onVoiceProgress(progress);
            }
        }

        @Override
        public boolean onVoicePrepare() {
            for (MediaplayerListener<TweetItem> remote : mRemoteListeners) {
                if (remote != null)
                    remote.onVoicePrepare();
            }
            return false;
        }

        @Override
        public void onVoicePause() {
            for (MediaplayerListener<TweetItem> remote : mRemoteListeners) {
                if (remote != null)
                    remote.onVoicePause();
            }
        }

        @Override
        public void onVoiceChanged() {
            for (MediaplayerListener<TweetItem> remote : mRemoteListeners) {
                if (remote != null)
                    remote.onVoiceChanged();
            }
        }
    };


}
