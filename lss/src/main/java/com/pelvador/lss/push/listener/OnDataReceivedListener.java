package com.pelvador.lss.push.listener;

/**
 * Takes what a capture delivers: NV21 frames from a video capture, PCM from an audio capture.
 */
public interface OnDataReceivedListener {

	/**
	 * The buffer may be reused for the next delivery.
	 */
	public void onData(byte[] data);
}
