package com.pelvador.lss.play;

/**
 * Sink for decoded PCM. init runs again whenever the stream's audio format changes, with release
 * first if isReady.
 */
public interface IVHAudioPlayer {

    /**
     * 初始化音频播放器
     *
     * @param samplesPerSecond 音频采样率
     * @param nChannels        声道数量
     * @param bitsPerSample    音频采样精度
     */
    boolean init(int samplesPerSecond, int nChannels, int bitsPerSample);

    /**
     * 播放音频
     *
     * @param audioData 音频数据
     * @param nSize     数据长度
     */
    void play(byte[] audioData, int nSize);

    /**
     * 播放
     */
    void start();

    /**
     * 停止
     */
    void stop();

    /**
     * 播放器是否准备好
     */
    boolean isReady();

    /**
     * 释放资源
     */
    void release();
}
