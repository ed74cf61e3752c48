package com.pelvador.lss.play;

/**
 * Callbacks routed through the player's main-looper Handler arrive on the main thread. A null
 * listener drops everything.
 */
public interface VHPlayerListener {
    /**
     * 播放器事件
     * @param code  事件代码
     * @param extra 扩展信息
     */
    void onEvent(int code,String extra);

    /**
     * 播放器报错
     * @param error 错误码
     * @param msg 错误信息
     */
    void onError(int error,String msg);
}
