/*
 * Defines the contract for a live viewing player: start with a room id and token, pause, resume,
 * stop, release, and switch resolution with setDPI. The constants give the resolution labels
 * accepted by setDPI, the keys naming stream address types, and the negative error and event codes
 * that an implementation reports. The error codes are -1 and -2, and the event codes begin at
 * -0x101, so the two sets never share a value.
 */
package com.pelvador.lss.play;

/**
 * Description : 观看播放器接口
 */

public interface IVHLivePlayer {
    /**
     * 标清
     */
    String DPI_SD="360p";
    /**
     * 高清
     */
    String DPI_HD="480p";
    /**
     * 超清
     */
    String DPI_XHD="720p";
    /**
     * 音频
     */
    String DPI_AUDIO="a";
    /**
     * 手机秒开
     */
    String DPI_CROP="916crop";
    /**
     * 原画
     */
    String DPI_SAME="same";
    /**
     * HLS
     */
    String HLS_URL="hls_domainname";
    /**
     * RTMP
     */
    String RTMP_URL="rtmp_url";
    /**
     * FLV
     */
    String FLV_URL="httpflv_url";

    /**
     * 播放出错
     */
    int ERROR_CONNECT=-1;
    /**
     * 接收出错
     */
    int ERROR_REC=-2;

    /**
     * 事件 - 连接开始
     */
    int EVENT_STATUS_STARTING=-0x101;
    /**
     * 事件:已连接
     */
    int EVENT_STATUS_STARTED=-0x102;
    /**
     * 事件:已断开
     */
    int EVENT_STATUS_STOPED=-0x103;
    /**
     * 事件:dpi改变
     */
    int EVENT_DPI_CHANGED=-0x104;
    /**
     * 事件：支持的dpi列表
     */
    int EVENT_DPI_LIST=-0x105;
    /**
     * 下载速度
     */
    int EVENT_DOWNLOAD_SPEED=-0x106;
    /**
     * 缓冲开始
     */
    int EVENT_START_BUFFER=-0x107;
    /**
     * 缓冲结束
     */
    int EVENT_STOP_BUFFER=-0x108;
    /**
     * size改变
     */
    int EVENT_VIDEO_SIZE_CHANGED=-0x109;
    /**
     * 直播开始
     */
    int EVENT_STREAM_START=-0x110;
    /**
     * 直播结束
     */
    int EVENT_STREAM_STOP=-0x111;
    /**
     * 流信息
     */
    int EVENT_STREAM_MSG=-0x112;
    /**
     * 流地址
     */
    int EVENT_URL=-0x1000;

    void start(String id,String token);
    void stop();
    void pause();
    void resume();
    void release();
    /**
     * In VHLivePlayer this is true while a dispatch URL from the last successful start is kept, so
     * it becomes false after stop().
     */
    boolean resumeAble();
    void setDPI(String dpi);
}
