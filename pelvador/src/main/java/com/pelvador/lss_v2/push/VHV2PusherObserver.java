package com.pelvador.lss_v2.push;

import com.pelvador.lss_v2.VHV2LiveDef;

/**
 * 推流端状态通知接口
 */
public interface VHV2PusherObserver {

    /**
     * 摄像头开始采集第一帧画面
     */
    void onCaptureFirstVideoFrame();

    /**
     * 麦克风开始采集第一帧声音
     */
    void onCaptureFirstAudioFrame();

    /**
     * GL 上下文已创建
     */
    void onGLContextCreated();

    /**
     * 麦克风音量变化回调
     * @param  volume 音量
     */
    void onMicrophoneVolumeUpdate(int volume);

    /**
     * GL 上下文已销毁
     */
    void onGLContextDestroyed();

    /**
     * 错误通知
     * @param code 错误码
     * @param message
     */
    void onError(int code, String message);

    /**
     * 警告通知
     */
    void onWarning(int code, String message);


    /**
     * 推流状态发生变化的时候通知
     *
     * @param status   推流状态枚举 {@link VHV2LiveDef.VHV2LivePushStatus}
     * @param message 详细消息
     */
    void onPushStatusUpdate(VHV2LiveDef.VHV2LivePushStatus status, String message);

    /**
     * 推流统计信息
     */
    void onStatisticsUpdate(VHV2LiveDef.VHV2LivePusherStatistics statistics);

}
