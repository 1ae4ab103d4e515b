package cn.teldebex.xiaoxin.model;

/**
 * 播放状态枚举声明。
 */
public enum MediaState {
    
    /** 准备好播放 */
    READY,
    
    /** 准备中(初始化/加载语音) */
    PREPARING,
    
    /** 播放中 */
    PLAYING,
    
    /** 暂停中 */
    PAUSED
}
