package com.pelvador.lss.push;

import com.pelvador.lss.push.listener.VHPushLiveListener;

public interface IVHLivePusher {

	/**
	 * Capture classes use this lifecycle too: IDEL before the first start, STARTED while running,
	 * STOPED after stop, and END after release, which is final.
	 */
	enum Status{
		IDEL,
		STARTED,
		STOPED,
		END
	};
	/**
	 * 开始直播
	 * @param url
	 * @param streamKey
	 */
	public void start(String url,String streamKey);
	
	/**
	 * 结束发送数据
	 */
	public void stop();
	
	/**
	 * 暂停发送数据
	 */
	public void pause();
	
	/**
	 * 恢复发送数据
	 */
	public void resume();
 
	/**
	 * 释放资源
	 */
	public void release();

	/**
	 * 获取当前状态
	 * @return
	 */
	public Status getStatus();
	
	/**
	 * 添加事件监听
	 * @param listener
	 */
	public void addListener(VHPushLiveListener listener);
	
}
