/*
 * Holds the shared constants and plain value types of the live-push API. It defines a base-type id
 * that selects the pusher implementation, result, error and warning codes, and enums for status,
 * fill mode, resolution, orientation and rotation. It also defines an encoder-parameter holder and
 * a statistics record. IVHV2Pusher takes the enums and VHV2LiveVideoEncoderParam as arguments, and
 * VHV2PusherObserver receives the status enum and the statistics record in its callbacks.
 */
package com.pelvador.lss_v2;

public class VHV2LiveDef {

    /**
     * 直播基类型
     */
    public static final class VHV2LiveBaseType {
        /**
         * This is the only type value for which VHV2PusherFactory.newPusher builds a pusher; any
         * other value makes it return null.
         */
        public static final int TXLIVE_TYPE = 1;
    }

    /**
     * 推流错误码与警告码
     */
    public final static class VHV2LiveCode {

        /**
         * Zero means success. Errors here are negative, while warnings use both signs: network
         * busy (1101) and encode-type change (1104) are positive, and the camera and microphone
         * codes are negative. Match exact codes rather than testing the sign.
         */
        public static final int VHV2LiveCode_OK = 0; // 推流成功
        // 参数无效。推流 URL 无效，URL 为空，或者鉴权信息非法。
        public static final int VHV2LiveCode_ERROR_INVALID_PARAMETER = -2;
        // 拒绝访问。
        public static final int VHV2LiveCode_ERROR_REFUSED = -3;
        // 许可证校验失败
        public static final int VHV2LiveCode_ERROR_LICENCE_CHECK_ERROR = -4;
        // 无效的许可证。当前许可证文件已失效
        public static final int VHV2LiveCode_ERROR_INVALID_LICENSE = -5;
        // 请求超时。
        public static final int VHV2LiveCode_ERROR_REQUEST_TIMEOUT = -6;
        // 远端反馈服务器处理失败。
        public static final int VHV2LiveCode_ERROR_SERVER_PROCESS_FAILED = -7;
        // 推流器与服务器断开连接。
        public static final int VHV2LiveCode_ERROR_DISCONNECTED = -8;
        // 许可证加载失败
        public static final int VHV2LiveCode_ERROR_LICENCE_LOADED_ERROR = -12;
        // 没有可用的 HEVC 解码器
        public static final int VHV2LiveCode_ERROR_NO_AVAILABLE_HEVC_DECODERS = -2304;
        // 网络繁忙
        public static final int VHV2LiveCode_WARNING_NETWORK_BUSY = 1101;
        // 摄像头开启失败
        public static final int VHV2LiveCode_WARNING_CAMERA_START_FAILED = -1301;
        // 摄像头正在使用
        public static final int VHV2LiveCode_WARNING_CAMERA_OCCUPIED = -1316;
        // 无法打开摄像头，需要摄像头权限
        public static final int VHV2LiveCode_WARNING_CAMERA_NO_PERMISSION = -1314;
        // 麦克风启动失败
        public static final int VHV2LiveCode_WARNING_MICROPHONE_START_FAILED = -1302;
        // 麦克风正在使用
        public static final int VHV2LiveCode_WARNING_MICROPHONE_OCCUPIED = -1319;
        // 无法启动麦克风，需要麦克风权限
        public static final int VHV2LiveCode_WARNING_MICROPHONE_NO_PERMISSION = -1317;
        // 切换编码方式
        public static final int VHV2LiveCode_WARNING_CURRENT_ENCODE_TYPE_CHANGED = 1104;

        /**
         * InitSuccess is 1000, which is nonzero yet marks success, so a zero test alone does not
         * separate success from failure.
         */
        public static final int VHV2LiveCode_InitSuccess = 1000;
        public static final int VHV2LiveCode_ERROR_LICENESE_URL_EMPTY = 1002;
        public static final int VHV2LiveCode_ERROR_LICENESE_KEY_EMPTY = 1002;
        // 房间 ID 为空
        public static final int VHV2LiveCode_ERROR_ROOM_ID_EMPTY = 1003;
        public static final int VHV2LiveCode_ERROR_ROOM_TOKEN_EMPTY = 1004;
    }


    /**
     * 推流端状态回调
     */
    public enum VHV2LivePushStatus {
        /**
         * PAUSE and RESUME share one enum with the connection states, so the single
         * onPushStatusUpdate callback reports both pause/resume changes and connection changes.
         */
        VHV2LivePushStatus_IDLE,
        VHV2LivePushStatus_PAUSE,
        VHV2LivePushStatus_RESUME,
        VHV2LivePushStatus_STOP,
        VHV2LivePushStatus_Disconnected,
        VHV2LivePushStatus_ConnectError,
        VHV2LivePushStatus_Connecting,
        VHV2LivePushStatus_ConnectSuccess, // 服务器连接成功
        VHV2LivePushStatus_Reconnecting, // 服务器重连中
    }

    /**
     * Push视频渲染模式
     */
    public enum VHV2LiveFillMode {
        VHV2LiveFillMode_Fill,//图像铺满屏幕，超出显示视窗的视频部分将被裁剪，画面显示可能不完整
        VHV2LiveFillMode_Fit,// 图像长边填满屏幕，短边区域会被填充黑色，画面的内容完整
        VHV2LiveFillMode_ScaleFill,// 永远显示全部画面，按原来的尺寸
    }

    /**
     * VHLivePusher视频分辨率
     */
    public enum VHV2LiveVideoResolution {
        // 宽 x 高
        VHV2LiveVideoResolution_160x160,
        /**
         * Names give width x height. The order is not sorted by area, since 480x480 comes before
         * 320x240, so ordinal() or compareTo cannot rank sizes.
         */
        VHV2LiveVideoResolution_270x270,
        VHV2LiveVideoResolution_480x480,
        VHV2LiveVideoResolution_320x240,
        VHV2LiveVideoResolution_480x360,
        VHV2LiveVideoResolution_640x480,
        VHV2LiveVideoResolution_320x180,
        VHV2LiveVideoResolution_480x270,
        VHV2LiveVideoResolution_640x360,
        VHV2LiveVideoResolution_960x540,
        VHV2LiveVideoResolution_1280x720,
        VHV2LiveVideoResolution_1920x1080,
    }

    /**
     * VHLivePusher视频分辨率模式
     */
    public enum VHV2LiveVideoResolutionMode {
        VHV2LiveVideoResolutionMode_Landscape,  // 横屏模式
        VHV2LiveVideoResolutionMode_Portrait ,   // 竖屏模式
    }

    /**
     * Push视频编码参数
     */
    public final static class VHV2LiveVideoEncoderParam {
        public VHV2LiveVideoResolution videoResolution;
        public int videoFps;
        public int videoBitrate;
        public int minVideoBitrate;

        /**
         * Stores the arguments without any checks: there is no range test on fps or bitrates, and
         * a null resolution is kept. The int overload of IVHV2Pusher.setVideoQuality documents
         * both bitrates in kbps.
         */
        public VHV2LiveVideoEncoderParam(VHV2LiveVideoResolution vt, int fps, int vb, int minVb) {
            videoResolution = vt;
            videoFps = fps;
            videoBitrate = vb;
            minVideoBitrate = minVb;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            // For 640x360, 15 fps, 800 and 400, this yields
            // videoResolution_VHV2LiveVideoResolution_640x360
            // _+videoFps_15_videoBitrate_800_minVideoBitrate_400. A null resolution prints as
            // null.
            sb.append("videoResolution_").append(videoResolution)
                    .append(" _+videoFps_").append(videoFps)
                    .append("_videoBitrate_").append(videoBitrate)
                    .append("_minVideoBitrate_").append(minVideoBitrate);
            return sb.toString();
        }
    }

    /**
     * Push视频旋转角度
     */
    public enum VHV2LiveRotation {
        VHV2LiveRotation0,   // 画面不旋转，效果等同于设置360°
        VHV2LiveRotation90,  // 顺时针旋转90°
        VHV2LiveRotation180, // 顺时针旋转180°，也即上下颠倒
        VHV2LiveRotation270, // 顺时针旋转270°
    }

    /**
     * 推流统计信息
     */
    public final static class VHV2LivePusherStatistics {
        /**
         * Plain record with no constructor; any field left unset stays 0, so a zero can mean unset
         * as well as a measured zero.
         */
        public int appCpu; // 当前 App 的 CPU 使用率
        public int systemCpu; // 当前系统 CPU 总使用率
        public int width; // 视频分辨率 - 宽度
        public int height; // 视频分辨率 - 高度
        public int fps; // 视频帧率
        public int videoBitrate; // 视频比特率(Kbps)
        public int audioBitrate; // 音频比特率(Kbps)
        public int rtt; // 网络往返时间（Round Trip Time）
        public int netSpeed; // 数据上传网速
    }

}
