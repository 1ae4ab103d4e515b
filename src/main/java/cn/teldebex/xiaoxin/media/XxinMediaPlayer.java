/*
 * Generic playback contract: bind a source of type T, control playback and seeking, and report
 * events through a listener.
 */
package cn.teldebex.xiaoxin.media;

public interface XxinMediaPlayer<T> {

    void bindAudioSource(T t);
    
    T getBindedAudioSource();

    void play();

    boolean isPlaying();

    void stop();

    void pause();

    void next();

    void prev();

    void setListener(MediaplayerListener<T> mediaplayerListener);

    void forward(int time);

    void rewind(int time);
}
