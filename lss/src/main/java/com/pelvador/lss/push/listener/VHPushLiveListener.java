package com.pelvador.lss.push.listener;

/**
 * Events and errors of VHLivePusher, with its EVENT_ and ERROR_ codes.
 */
public interface VHPushLiveListener {

	public void onEvent(int event, String msg);

	/**
	 * @param errorCode      ERROR_PUSH, ERROR_VIDEO_CAPTURE or ERROR_AUDIO_CAPTURE
	 * @param innerErrorCode the inner cause, such as ERROR_CONNECT or a capture's result
	 */
	public void onError(int errorCode, int innerErrorCode, String msg);
}
