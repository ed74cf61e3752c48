/*
 * Contract for a capture source: configure it with init, start and stop capture, release it, and
 * receive captured data through a listener.
 */
package com.pelvador.lss.push;

import com.pelvador.lss.push.listener.OnDataReceivedListener;

public interface IVHCapture {
	
	/**
	 * Success is -1, and the error codes are positive.
	 */
	public static final int RESULT_OK = -1;
	public static final int ERROR_STATE = 1;
	public static final int ERROR_START_FAILED = 2;

	public void init(VHLivePushConfig config);
	/**
	 * 开始采集
	 */
	public int startCapture();
	
	/**
	 * 停止采集
	 */
	public int stopCapture();
	
	public int releaseCapture();
	
	public void setOnDataReceivedListener(OnDataReceivedListener onEncodedDataListener);

	/**
	 * 设置是否启用，false 时为静音
	 */
	public boolean setEnable(boolean enable);
	
}
