/*
 * Contract for a video renderer: init sets the frame size, play takes raw frame bytes, and
 * setDrawMode picks fit or fill.
 */
package com.pelvador.lss.play;

public interface IVHVideoPlayer {
    /**
     * 默认模式
     */
    int DRAW_MODE_NONE 		= 0x0;

    /**
     * Video内容完整显示，剩下的地方颜色填充
     */
    int DRAW_MODE_ASPECTFIT = 0x1;

    /**
     * Video填满显示区域
     */
    int DRAW_MODE_ASPECTFILL = 0x2;

    boolean init(int width, int height);

    /**
     * 播放视频数据
     *
     * @param pData 视频数据
     */
    void play(byte[] pData);

    boolean isReady();

    void setDrawMode(int mode);

    public void release();
}
