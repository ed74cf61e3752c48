package com.pelvador.lss_v2.push;

import android.graphics.Bitmap;
import android.view.SurfaceView;

import com.pelvador.lss_v2.VHV2LiveDef;

/**
 * Get instances from VHV2PusherFactory.newPusher, which can return null.
 */
public interface IVHV2Pusher {

    /**
     * The observer receives the capture, volume, error, warning, push status and statistics
     * notifications declared in VHV2PusherObserver.
     */
    void setObserver(VHV2PusherObserver observer);


    /**
     * The resolution mode is set here. The int form of setVideoQuality also takes a mode, but the
     * object form does not.
     */
    void init(VHV2LiveDef.VHV2LiveVideoResolutionMode resolutionMode);
    /**
     * 设置画面渲染控件
     *
     * @param view 承载视频画面的控件
     */
    int setRenderView(SurfaceView view);
    /**
     * VHV2LiveVideoEncoderParam carries resolution, fps and bitrates only. It has no landscape or
     * portrait field.
     */
    int setVideoQuality(VHV2LiveDef.VHV2LiveVideoEncoderParam param);

    /**
     * set recorder video quality
     *
     * @param videoResolution  height * width
     * @param videoFps         fps
     * @param videoBitrate     bitrate  kbps
     * @param minVideoBitrate  minBitrate kbps
     * @param videoResolutionMode class of video recorder video resolution mode: landscape portrait
     */
     int setVideoQuality(int videoResolution, int videoFps, int videoBitrate, int minVideoBitrate, int videoResolutionMode);


    /**
     * 打开摄像头预览。
     *
     * @param isFront 是否启用前置摄像头。
     */
     int startCamera(boolean isFront);

    /**
     * 关闭摄像头预览
     */
     int stopCamera();
    /**
     * 开始虚拟摄像头
     */
     int startVirtualCamera(Bitmap bitmap);
    /**
     * 关闭虚拟摄像头
     */
     int stopVirtualCamera();

    /**
     * 设置预览画面是否镜像
     *
     * @param isMirror true：镜像；false：不镜像；
     */
     int setRenderMirror(boolean isMirror);

    /**
     * 设置预览画面的填充模式
     *
     * @param mode
     */
     int setRenderFillMode(VHV2LiveDef.VHV2LiveFillMode mode);

    /**
     * 设置预览画面顺时针旋转的角度
     *
     * @param rotation
     */
     int setRenderRotation(VHV2LiveDef.VHV2LiveRotation rotation);

    /**
     * 切换摄像头
     *
     * @param isFront 是否启用前置摄像头
     */
     int switchCamera(boolean isFront);

    /**
     * 开启麦克风
     */
     int startMicrophone();

    /**
     * 关闭麦克风。
     */
     int stopMicrophone();

    /**
     * 开始推流
     *
     * @param publishToken 推流凭证
     * @param roomId       房间 ID
     */
     int startPush(String publishToken,String roomId);

    /**
     * 停止推流
     */
     int stopPush();

    /**
     * 暂停推流
     */
     int pausePush();

    /**
     * 继续推流
     */
     int resumePush();

    /**
     * 是否正在推流
     */
     int isPushing();

    /**
     * 对焦位置
     */
     int setCameraFocusPosition(int x,int y);

    /**
     * 是否开启闪光灯
     *
     * @param enable true: 开启；false: 关闭；
     */
     boolean enableCameraTorch(boolean enable);


    /**
     * 获取最大缩放倍数
     */
     float getCameraZoomMaxRatio();

    /**
     * @param ratio(0~1)
     * 设置推流画面的缩放比例
     */
     int setCameraZoomRatio(float ratio);

    /**
     * waterMark 水印图片
     * width 0-1 图片在宽所占比
     * height 0-1 图片在高所占比
     * scale 0-1
     */
     int setWatermark(Bitmap bitmap, float width, float height, float scale);

    /**
     * 鉴权
     *
     * @param injectPublishToken  userSig.
     * @param httpsBusinessDomain  business server http domain
     */
    void authentication(String injectPublishToken,String httpsBusinessDomain);

    /**
     *  释放推流器
     */
    void release();

    /**
     * Takes the event type and its data as plain strings.
     */
    void roomReport(String eventType, String eventData);
}
