package com.pelvador.player;

/**
 * The states, events and errors of a pusher.
 */
public interface VHPlayerListener {

    void onStateChanged(Constants.State state);

    void onEvent(int code, String msg);

    /**
     * @param errorCode  what failed, such as VHLivePusher.ERROR_PUSH
     * @param errorType  the inner cause
     */
    void onError(int errorCode, int errorType, String msg);
}
