/*
 * Wraps a V2TXLivePusher in RTMP mode behind IVHV2Pusher and adds this SDK's own status callbacks,
 * room messages and log reporting. The constructor turns on custom texture processing so frames
 * can pass through VHBeautifyKit, and it installs an observer that turns library callbacks into
 * VHV2PusherObserver calls and report events. Call authentication first to load the license.
 * startPush checks the room id and token, then disPatchURL fetches publish info over HTTP, builds
 * mURL and starts the push on the main thread. Status changes go through changeState, which
 * notifies the observer and sends live_start or live_over room messages. A self-rescheduling
 * runnable reports a live event every 30 seconds between start or resume and pause, stop or
 * release.
 */
package com.pelvador.lss_v2.push;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.SurfaceView;

import com.tencent.live2.V2TXLiveDef;
import com.tencent.live2.V2TXLivePremier;
import com.tencent.live2.V2TXLivePusher;
import com.tencent.live2.V2TXLivePusherObserver;
import com.tencent.live2.impl.V2TXLivePusherImpl;
import com.pelvador.beautify.VHBeautifyKit;
import com.pelvador.framework.VHAPI;
import com.pelvador.framework.PelvadorSDK;
import com.pelvador.framework.logger.L;
import com.pelvador.framework.logger.LogInfo;
import com.pelvador.logmanager.LogReporter;
import com.pelvador.logmanager.VLog;
import com.pelvador.lss_v2.VHV2LiveDef;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class VHV2LivePusher implements IVHV2Pusher {
    private static final String TAG = "VHV2LivePusher";
    /**
     * mRoomId and mAccessToken are stored by startPush and reused by resumePush, changeState's
     * room messages and report events; mURL stays empty until a dispatch response is parsed, and
     * resumePush treats an empty mURL as "no push started yet".
     */
    private String mRoomId = "";
    private String mAccessToken = "";
    private String mURL = "";

    private class DispatchParam {
        List<String> urls;
        String roomId;
        String token = "";
        String mixer = "";
        String accesstoken = "";
        String vhost = "";

        /**
         * Needs at least one entry in urls, since urls.get(0) throws on an empty list and a null
         * list throws too; each later field is appended after a "?" and the room id is appended
         * again after a final "/", e.g. urls ["u"], vhost "v", token "t", roomId "r", mixer "m",
         * accesstoken "a" give
         * "u?vhost=v?token=t?webinar_id=r?ismix=0?mixserver=m?accesstoken=a/r".
         */
        String getURL() {
            return urls.get(0) + "?vhost=" + vhost + "?token=" + token + "?webinar_id=" + roomId + "?ismix=0?mixserver=" + mixer + "?accesstoken=" + accesstoken + "/" + roomId;
        }
    }

    private VHV2PusherObserver mLiveObserver;
    /**
     * Starts true and is set false only by a failed onLicenceLoaded; nothing sets it back, so
     * after one failed load startPush, pausePush, resumePush and stopPush return -5 for the life
     * of this object.
     */
    private boolean mLicenseLoadSuccess = true;
    private V2TXLivePusher mLivePusher;
    private Context mContext = null;
    private String mLog = "";
    private String mIdentifier = "";                    //租户id
    /**
     * Holds the last encoder settings, either the JSON built by the int setVideoQuality or
     * param.toString() from getVideoResolution, and is sent as "resolution" in every init event.
     */
    private String mCurrentResolution = "";
    /**
     * Set while a publish-info request is in flight; a second startPush during that time sends no
     * new request but still returns 0 and restarts the report timer.
     */
    private boolean dispatching = false;
    /**
     * Bound to the main looper so that the parsed dispatch response, observer callbacks and
     * mLivePusher.startPush all run on the main thread, whatever thread delivers the HTTP
     * callback.
     */
    protected Handler mDispatcher;
    private Handler handler;
    private Runnable runnable;
    /**
     * Filled only by the int overload of setVideoQuality, and only while the pusher exists; live
     * events report 0 for both until then.
     */
    private int videoWidth=0;
    private int videoHeight=0;
    /**
     * Zero means "no earlier live report"; trackLiveEvent uses it to compute the tt interval, and
     * start, pause, resume and stop reset it so each session's first report has tt 0.
     */
    private long lastLogReportTime=0;
    /**
     * When not empty, this replaces mRoomId as the room id written into LogInfo after a successful
     * dispatch.
     */
    private String logReportRoomId="";
    /**
     * Defaults to portrait and is replaced by init, so init must run before either setVideoQuality
     * overload for a landscape mode to reach the encoder settings.
     */
    private VHV2LiveDef.VHV2LiveVideoResolutionMode mLayoutMode = VHV2LiveDef.VHV2LiveVideoResolutionMode.VHV2LiveVideoResolutionMode_Portrait;

    public VHV2LivePusher(Context context) {
        mContext = context;
        mIdentifier = PelvadorSDK.getInstance().getAPP_ID();
        mDispatcher = new Handler(Looper.getMainLooper(), new OpenHandlerCallback());
        // The pusher is created before any setter below, because setRenderMirror and the observer
        // registration both use mLivePusher and skip their work while it is null.
        mLivePusher = new V2TXLivePusherImpl(context, V2TXLiveDef.V2TXLiveMode.TXLiveMode_RTMP);
        // Asks the library for 2D texture frames so that onProcessVideoFrame below receives
        // texture ids that VHBeautifyKit can render.
        mLivePusher.enableCustomVideoProcess(true, V2TXLiveDef.V2TXLivePixelFormat.V2TXLivePixelFormatTexture2D, V2TXLiveDef.V2TXLiveBufferType.V2TXLiveBufferTypeTexture);
        // Turns mirroring off for both the local preview and the encoded stream.
        setRenderMirror(false);
        mLivePusher.setAudioQuality(V2TXLiveDef.V2TXLiveAudioQuality.V2TXLiveAudioQualityMusic);
        // Each callback calls super first; forwarding to mLiveObserver happens only when an
        // observer is set, while onError and onWarning still report events when none is set.
        mLivePusher.setObserver(new V2TXLivePusherObserver() {
            @Override
            public void onError(int code, String msg, Bundle extraInfo) {
                super.onError(code, msg, extraInfo);
                if (mLiveObserver != null) {
                    mLiveObserver.onError(code, msg);
                }
                // The report message joins code and text with no separator, so code -1301 with msg
                // "x" is reported as "-1301x".
                trackInitEvent("113115", code + msg);
                VLog.e(TAG, "onError " + code + " " + msg);
            }

            @Override
            public void onWarning(int code, String msg, Bundle extraInfo) {
                super.onWarning(code, msg, extraInfo);
                if (mLiveObserver != null)
                    mLiveObserver.onWarning(code, msg);
                trackInitEvent("113116", code + msg);
                VLog.e(TAG, "onWarning " + code + " " + msg);
            }

            @Override
            public void onCaptureFirstAudioFrame() {
                super.onCaptureFirstAudioFrame();
                if (mLiveObserver != null)
                    mLiveObserver.onCaptureFirstAudioFrame();
            }

            @Override
            public void onCaptureFirstVideoFrame() {
                super.onCaptureFirstVideoFrame();
                if (mLiveObserver != null)
                    mLiveObserver.onCaptureFirstVideoFrame();
            }

            @Override
            public void onMicrophoneVolumeUpdate(int volume) {
                super.onMicrophoneVolumeUpdate(volume);
            }

            @Override
            public void onStatisticsUpdate(V2TXLiveDef.V2TXLivePusherStatistics statistics) {
                // Copies the nine listed fields into the SDK's own statistics type; no copy is
                // made when no observer is set.
                super.onStatisticsUpdate(statistics);
                if (mLiveObserver != null) {
                    VHV2LiveDef.VHV2LivePusherStatistics vhStatistics = new VHV2LiveDef.VHV2LivePusherStatistics();
                    vhStatistics.systemCpu = statistics.systemCpu;
                    vhStatistics.appCpu = statistics.appCpu;
                    vhStatistics.fps = statistics.fps;
                    vhStatistics.height = statistics.height;
                    vhStatistics.width = statistics.width;
                    vhStatistics.rtt = statistics.rtt;
                    vhStatistics.audioBitrate = statistics.audioBitrate;
                    vhStatistics.videoBitrate = statistics.videoBitrate;
                    vhStatistics.netSpeed = statistics.netSpeed;
                    mLiveObserver.onStatisticsUpdate(vhStatistics);
                }
            }

            @Override
            public void onPushStatusUpdate(V2TXLiveDef.V2TXLivePushStatus status, String msg, Bundle extraInfo) {
                super.onPushStatusUpdate(status, msg, extraInfo);
                VLog.i(TAG, "onPushStatusUpdate " + msg);
                // The whole mapping is skipped without an observer, which also skips changeState's
                // events and room messages; this check matters because changeState calls
                // mLiveObserver without a null test.
                if (mLiveObserver != null) {
                    switch (status) {
                        // Connecting is passed on, but changeState has no case for it, so it
                        // causes no callback or event; library statuses not listed here are
                        // dropped.
                        case V2TXLivePushStatusConnecting:
                            changeState(VHV2LiveDef.VHV2LivePushStatus.VHV2LivePushStatus_Connecting);
                            break;
                        case V2TXLivePushStatusConnectSuccess:
                            changeState(VHV2LiveDef.VHV2LivePushStatus.VHV2LivePushStatus_ConnectSuccess);
                            break;
                        case V2TXLivePushStatusDisconnected:
                            changeState(VHV2LiveDef.VHV2LivePushStatus.VHV2LivePushStatus_Disconnected);
                            break;
                        case V2TXLivePushStatusReconnecting:
                            changeState(VHV2LiveDef.VHV2LivePushStatus.VHV2LivePushStatus_Reconnecting);
                            break;
                    }
                }
            }

            @Override
            public void onGLContextCreated() {
                super.onGLContextCreated();
                if (mLiveObserver != null)
                    mLiveObserver.onGLContextCreated();
            }

            @Override
            public void onProcessAudioFrame(V2TXLiveDef.V2TXLiveAudioFrame frame) {
                super.onProcessAudioFrame(frame);
            }

            // With beautify on, the rendered texture id is written into dstFrame's existing
            // texture object and its other texture fields stay as the library set them; otherwise
            // dstFrame takes the source texture object. Any exception falls back to the source
            // texture, so a frame is still handed back, and 0 is always returned.
            @Override
            public int onProcessVideoFrame(V2TXLiveDef.V2TXLiveVideoFrame srcFrame, V2TXLiveDef.V2TXLiveVideoFrame dstFrame) {
                try {
                    if (VHBeautifyKit.getInstance().isBeautifyEnable()) {
                        dstFrame.texture.textureId = VHBeautifyKit.getInstance().renderWithTexture(srcFrame.width, srcFrame.height, srcFrame.texture.textureId);
                    } else {
                        dstFrame.texture = srcFrame.texture;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    dstFrame.texture = srcFrame.texture;
                }
                return 0;
            }

            @Override
            public void onGLContextDestroyed() {
                super.onGLContextDestroyed();
                if (mLiveObserver != null)
                    mLiveObserver.onGLContextDestroyed();
            }
        });
        // new Handler() binds to the looper of the thread that runs the constructor, so the
        // constructor needs a thread with a Looper. The runnable posts itself again after each
        // run, so the chain only ends when removeCallbacks is called.
        handler = new Handler();
        // 推流期间每30秒上报一次直播日志
        runnable = new Runnable() {
            @Override
            public void run() {
                VLog.i(TAG, "time run");
                trackLiveEvent("102002");
                handler.postDelayed(runnable, 30000);
            }
        };
    }

    /**
     * Stores the layout mode after reporting the init event; it changes nothing on the pusher
     * until a later setVideoQuality call reads mLayoutMode.
     */
    @Override
    public void init(VHV2LiveDef.VHV2LiveVideoResolutionMode mode) {
        trackInitEvent("113113", "push init");
        mLayoutMode = mode;
    }

    /**
     * Cancels the report timer first so no live event fires after teardown, and stops the push
     * only when isPushing() returns 1. Nulling mLivePusher makes later calls take their null
     * branches and return defaults such as 0, -1 or 1.0f. No changeState runs here, so no
     * live_over room message is sent.
     */
    @Override
    public void release() {
        handler.removeCallbacks(runnable);
        if (mLivePusher != null) {
            mLivePusher.stopCamera();
            if (mLivePusher.isPushing() == 1) {
                mLivePusher.stopPush();
            }
            mLivePusher.release();
            mLivePusher = null;
        }
        VLog.i(TAG, "release ");
        VHBeautifyKit.getInstance().release();
    }

    @Override
    public void setObserver(VHV2PusherObserver observer) {
        mLiveObserver = observer;
    }

    /**
     * Sends error 1002 through mLiveObserver without a null check, so setObserver must be called
     * before authentication. A null url or key is rejected first, then an empty url, then an empty
     * key.
     */
    @Override
    public void authentication(String url, String key) {
        if (url == null || key == null) {
            mLiveObserver.onError(1002, "license 信息为空");
            return;
        }

        if (url != null && TextUtils.isEmpty(url)) {
            mLiveObserver.onError(1002, "license url为空");
            return;
        }
        if (key != null && TextUtils.isEmpty(key)) {
            mLiveObserver.onError(1002, "license key为空");
            return;
        }
        // Valid inputs hand off to setLicense; the result arrives later through onLicenceLoaded,
        // not through this method.
        setLicense(mContext, url, key);
    }

    private class OpenHandlerCallback implements Handler.Callback {
        /**
         * Casts msg.obj to String, so a message posted with any other object type throws
         * ClassCastException. Returning false lets the Handler go on to its own handleMessage.
         */
        @Override
        public boolean handleMessage(Message msg) {
            String content = (String) msg.obj;
            VLog.d("VH_LivePusher", "OpenHandlerCallback ---> " + msg.what + " - " + content);
            switch (msg.what) {

            }
            return false;
        }
    }

    /**
     * Returns the library's result, or 0 when the pusher has been released.
     */
    @Override
    public int setRenderView(SurfaceView view) {
        int retCode = 0;
        if (mLivePusher != null) {
            retCode = mLivePusher.setRenderView(view);
            VLog.i(TAG, "setRenderView " + retCode);
        }
        return retCode;
    }

    /**
     * 同时设置本地预览镜像和编码输出镜像
     *
     * @param mirror 是否镜像
     * @return 设置编码镜像的返回值
     */
    @Override
    public int setRenderMirror(boolean mirror) {
        // The returned code comes from the encoder mirror call; the preview mirror code is only
        // logged.
        int retCode = 0;
        if (mLivePusher != null) {
            if (mirror) {
                retCode = mLivePusher.setRenderMirror(V2TXLiveDef.V2TXLiveMirrorType.V2TXLiveMirrorTypeEnable);
                VLog.i(TAG, "setRenderMirror true " + retCode);
                retCode = mLivePusher.setEncoderMirror(true);
                VLog.i(TAG, "setEncoderMirror true" + retCode);
            } else {
                retCode = mLivePusher.setRenderMirror(V2TXLiveDef.V2TXLiveMirrorType.V2TXLiveMirrorTypeDisable);
                VLog.i(TAG, "setRenderMirror false " + retCode);
                retCode = mLivePusher.setEncoderMirror(false);
                VLog.i(TAG, "setEncoderMirror false" + retCode);
            }
        }
        return retCode;
    }

    /**
     * A mode that matches none of the three branches leaves retCode at 0 and changes nothing.
     */
    @Override
    public int setRenderFillMode(VHV2LiveDef.VHV2LiveFillMode mode) {
        int retCode = 0;
        if (mLivePusher != null) {
            if (mode == VHV2LiveDef.VHV2LiveFillMode.VHV2LiveFillMode_Fill) {
                retCode = mLivePusher.setRenderFillMode(V2TXLiveDef.V2TXLiveFillMode.V2TXLiveFillModeFill);
            } else if (mode == VHV2LiveDef.VHV2LiveFillMode.VHV2LiveFillMode_Fit) {
                retCode = mLivePusher.setRenderFillMode(V2TXLiveDef.V2TXLiveFillMode.V2TXLiveFillModeFit);
            } else if (mode == VHV2LiveDef.VHV2LiveFillMode.VHV2LiveFillMode_ScaleFill) {
                retCode = mLivePusher.setRenderFillMode(V2TXLiveDef.V2TXLiveFillMode.V2TXLiveFillModeScaleFill);
            }
        }
        VLog.i(TAG, "setRenderFillMode " + retCode);
        return retCode;
    }

    /**
     * The beautify kit is told the camera facing (1 front, 0 back) before the camera opens, so its
     * first rendered frames already use that facing.
     */
    @Override
    public int startCamera(boolean frontCamera) {
        int retCode = 0;
        if (mLivePusher != null) {
            VHBeautifyKit.getInstance().onCameraSwitch(frontCamera ? 1 : 0);
            retCode = mLivePusher.startCamera(frontCamera);
        }
        VLog.i(TAG, "startCamera " + retCode);
        return retCode;
    }

    @Override
    public int stopCamera() {
        int retCode = 0;
        if (mLivePusher != null) {
            retCode = mLivePusher.stopCamera();
        }
        VLog.i(TAG, "stopCamera " + retCode);
        return retCode;
    }

    /**
     * 开启虚拟摄像头
     *
     * @param image 虚拟摄像头使用的图片
     */
    @Override
    public int startVirtualCamera(Bitmap image) {
        int retCode = 0;
        if (mLivePusher != null) {
            retCode = mLivePusher.startVirtualCamera(image);
        }
        VLog.i(TAG, "stopCamera " + retCode);
        return retCode;
    }

    /**
     * Switching on a null rotation throws NullPointerException; the null check only guards the
     * pusher.
     */
    @Override
    public int setRenderRotation(VHV2LiveDef.VHV2LiveRotation rotation) {
        int retCode = 0;
        if (mLivePusher != null) {

            switch (rotation) {
                case VHV2LiveRotation0:
                    retCode = mLivePusher.setRenderRotation(V2TXLiveDef.V2TXLiveRotation.V2TXLiveRotation0);
                    break;
                case VHV2LiveRotation90:
                    retCode = mLivePusher.setRenderRotation(V2TXLiveDef.V2TXLiveRotation.V2TXLiveRotation90);
                    break;
                case VHV2LiveRotation180:
                    retCode = mLivePusher.setRenderRotation(V2TXLiveDef.V2TXLiveRotation.V2TXLiveRotation180);
                    break;
                case VHV2LiveRotation270:
                    retCode = mLivePusher.setRenderRotation(V2TXLiveDef.V2TXLiveRotation.V2TXLiveRotation270);
                    break;
            }
        }
        VLog.i(TAG, "stopCamera " + retCode);
        return retCode;
    }

    /**
     * Passes the key and message through trackInitEvent, so these events carry the same room, url,
     * resolution, app id and network fields as internal ones.
     */
    @Override
    public void roomReport(String k, String msg) {
        trackInitEvent(k, msg);
    }

    /**
     * 关闭虚拟摄像头
     */
    @Override
    public int stopVirtualCamera() {
        int retCode = 0;
        if (mLivePusher != null) {
            retCode = mLivePusher.stopVirtualCamera();
        }
        VLog.i(TAG, "stopCamera " + retCode);
        return retCode;
    }

    /**
     * Stops any virtual camera and the real camera before opening the requested one; the returned
     * code is from startCamera alone.
     */
    @Override
    public int switchCamera(boolean frontCamera) {
        int retCode = 0;
        if (mLivePusher != null) {
            mLivePusher.stopVirtualCamera();
            mLivePusher.stopCamera();
            retCode = mLivePusher.startCamera(frontCamera);
        }
        VLog.i(TAG, "switchCamera " + retCode);
        return retCode;
    }

    @Override
    public int startMicrophone() {
        int retCode = 0;
        if (mLivePusher != null) {
            retCode = mLivePusher.startMicrophone();
        }
        VLog.i(TAG, "startMicrophone " + retCode);
        return 0;
    }

    @Override
    public int stopMicrophone() {
        int retCode = 0;
        if (mLivePusher != null) {
            return mLivePusher.stopMicrophone();
        }
        VLog.i(TAG, "stopMicrophone " + retCode);
        return retCode;
    }

    /**
     * Only the pauseVideo result is returned; the pauseAudio result is overwritten.
     * changeState(PAUSE) sends a live_over room message. A final live event is reported before
     * lastLogReportTime is zeroed, so its tt covers the time since the previous report.
     */
    @Override
    public int pausePush() {
        if (!mLicenseLoadSuccess) return -5;
        handler.removeCallbacks(runnable);
        int retCode = 0;
        if (mLivePusher != null) {
            retCode = mLivePusher.pauseAudio();
            retCode = mLivePusher.pauseVideo();
            changeState(VHV2LiveDef.VHV2LivePushStatus.VHV2LivePushStatus_PAUSE);
        }
        VLog.i(TAG, "stopMicrophone " + retCode);
        trackLiveEvent("102002");
        lastLogReportTime =0;
        handler.removeCallbacks(runnable);
        return retCode;
    }

    /**
     * An empty mURL means no dispatch has completed, so this runs a full startPush with the stored
     * room id and token; if none were ever stored, startPush reports a room id error. Otherwise
     * audio and video resume, changeState sends live_start, and the report timer restarts with its
     * first run 30 s later.
     */
    @Override
    public int resumePush() {
        if (!mLicenseLoadSuccess) return -5;
        int retCode = 0;
        if (mLivePusher != null) {
            if (TextUtils.isEmpty(mURL)) {
                retCode = startPush(mRoomId, mAccessToken);
            } else {
                retCode = mLivePusher.resumeAudio();
                retCode = mLivePusher.resumeVideo();
                changeState(VHV2LiveDef.VHV2LivePushStatus.VHV2LivePushStatus_RESUME);
            }
        }
        lastLogReportTime =0;
        trackLiveEvent("102002");
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, 30000);
        VLog.i(TAG, "resumePush " + retCode);
        return retCode;
    }

    /**
     * mURL is kept after stopping, so a later resumePush takes the resume branch instead of a
     * fresh dispatch.
     */
    @Override
    public int stopPush() {
        if (!mLicenseLoadSuccess) return -5;
        int retCode = 0;
        if (mLivePusher != null) {
            retCode = mLivePusher.stopPush();
            changeState(VHV2LiveDef.VHV2LivePushStatus.VHV2LivePushStatus_STOP);
        }
        VLog.i(TAG, "stopPush " + retCode);
        trackLiveEvent("102002");
        lastLogReportTime =0;
        handler.removeCallbacks(runnable);
        return retCode;
    }

    /**
     * Returns 0 once the request is issued; the push itself starts later in the dispatch callback,
     * and failures arrive only through the observer. The empty-parameter errors call mLiveObserver
     * without a null check, so an observer must be set first.
     */
    @Override
    public int startPush(String roomId, String token) {
        if (!mLicenseLoadSuccess) return -5;
        if (TextUtils.isEmpty(roomId)) {
            mLiveObserver.onError(VHV2LiveDef.VHV2LiveCode.VHV2LiveCode_ERROR_ROOM_ID_EMPTY, "房间id为空");
            return VHV2LiveDef.VHV2LiveCode.VHV2LiveCode_ERROR_INVALID_PARAMETER;
        }
        if (TextUtils.isEmpty(token)) {
            mLiveObserver.onError(VHV2LiveDef.VHV2LiveCode.VHV2LiveCode_ERROR_ROOM_TOKEN_EMPTY, "token为空");
            return VHV2LiveDef.VHV2LiveCode.VHV2LiveCode_ERROR_INVALID_PARAMETER;
        }
        mRoomId = roomId;
        mAccessToken = token;
        disPatchURL(mRoomId, mAccessToken);
        // The report timer starts now, before the push has connected or dispatch has answered, and
        // the first live event goes out with tt 0.
        lastLogReportTime =0;
        trackLiveEvent("102002");
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, 30000);
        return 0;
    }

    /**
     * Returns -1 after release, otherwise the library's pushing state.
     */
    @Override
    public int isPushing() {
        if (mLivePusher != null) {
            return mLivePusher.isPushing();
        }
        return -1;
    }


    @Override
    public int setVideoQuality(VHV2LiveDef.VHV2LiveVideoEncoderParam param) {
        int retCode = 0;
        if (mLivePusher != null) {
            V2TXLiveDef.V2TXLiveVideoEncoderParam encoder = getVideoResolution(param);
            retCode = mLivePusher.setVideoQuality(encoder);
        }
        VLog.i(TAG, "setVideoQuality " + retCode);
        return retCode;
    }

    /**
     * Auto focus is turned off before the manual position is set, and it stays off after this
     * call; -1 is returned after release.
     */
    @Override
    public int setCameraFocusPosition(int x, int y) {
        int retCode = -1;
        if (mLivePusher != null) {
            mLivePusher.getDeviceManager().enableCameraAutoFocus(false);
            retCode = mLivePusher.getDeviceManager().setCameraFocusPosition(x, y);
        }
        VLog.i(TAG, "setCameraFocusPosition " + retCode);
        return retCode;
    }

    @Override
    public boolean enableCameraTorch(boolean enable) {
        boolean retCode = false;
        if (mLivePusher != null) {
            retCode = mLivePusher.getDeviceManager().enableCameraTorch(enable);
        }
        VLog.i(TAG, "enableCameraTorch " + retCode);
        return retCode;
    }

    /**
     * Returns 1.0f, meaning no zoom, when the pusher has been released.
     */
    @Override
    public float getCameraZoomMaxRatio() {
        float retCode = 1.0f;
        if (mLivePusher != null) {
            retCode = mLivePusher.getDeviceManager().getCameraZoomMaxRatio();
        }
        VLog.i(TAG, "getCameraZoomMaxRatio " + retCode);
        return retCode;
    }

    @Override
    public int setCameraZoomRatio(float zoomRatio) {
        int retCode = -1;
        if (mLivePusher != null) {
            retCode = mLivePusher.getDeviceManager().setCameraZoomRatio(zoomRatio);
        }
        VLog.i(TAG, "setCameraZoomRatio " + retCode);
        return retCode;
    }

    @Override
    public int setWatermark(Bitmap bitmap, float x, float y, float scale) {
        int retCode = -1;
        if (mLivePusher != null) {
            retCode = mLivePusher.setWatermark(bitmap, x, y, scale);
        }
        return retCode;
    }

    /**
     * Sends the settings as JSON through the library's setVideoQualityEx property; e.g. landscape,
     * 1280, 720, 30, 1800, 800 gives
     * {"resolutionMode":0,"videoWidth":1280,"videoHeight":720,"videoFps":30,"videoBitrate":1800,"minVideoBitrate":800}.
     * A JSONException returns -1.
     */
    @Override
    public int setVideoQuality(int width, int height, int fps, int bitRate, int minBitRate) {
        int retCode = 0;
        if (mLivePusher != null) {
            try {
                videoWidth=width;
                videoHeight=height;
                JSONObject body = new JSONObject();
                // resolutionMode is written only for the landscape (0) and portrait (1) modes; any
                // other mode leaves the key out of the JSON.
                if(mLayoutMode==VHV2LiveDef.VHV2LiveVideoResolutionMode.VHV2LiveVideoResolutionMode_Landscape){
                    body.put("resolutionMode", 0);
                }else if(mLayoutMode==VHV2LiveDef.VHV2LiveVideoResolutionMode.VHV2LiveVideoResolutionMode_Portrait){
                    body.put("resolutionMode", 1);
                }
                body.put("videoWidth", width);
                body.put("videoHeight", height);
                body.put("videoFps", fps);
                body.put("videoBitrate", bitRate);
                body.put("minVideoBitrate", minBitRate);
                String encoder =  body.toString();
                mCurrentResolution = encoder;
                retCode = mLivePusher.setProperty("setVideoQualityEx", encoder);
            } catch (JSONException e) {
                e.printStackTrace();
                retCode = -1;
            }
        }
        VLog.i(TAG, "setVideoQuality " + retCode);
        return retCode;
    }

    public void setLogReportRoomId(String id){
        logReportRoomId = id;
    }

    /**
     * Starts from 640x360, so a resolution the switch does not list keeps that size, while a null
     * resolution makes the switch throw NullPointerException.
     */
    private V2TXLiveDef.V2TXLiveVideoEncoderParam getVideoResolution(VHV2LiveDef.VHV2LiveVideoEncoderParam param) {
        V2TXLiveDef.V2TXLiveVideoEncoderParam encoderParam = new V2TXLiveDef.V2TXLiveVideoEncoderParam(V2TXLiveDef.V2TXLiveVideoResolution.V2TXLiveVideoResolution640x360);
        // A zero in the parameter selects a default: fps 15, minVideoBitrate 800, videoBitrate
        // 1500.
        encoderParam.videoFps = param.videoFps == 0 ? 15 : param.videoFps;
        encoderParam.minVideoBitrate = param.minVideoBitrate == 0 ? 800 : param.minVideoBitrate;
        encoderParam.videoBitrate = param.videoBitrate == 0 ? 1500 : param.videoBitrate;
        // Every mode other than landscape, including null, maps to portrait here.
        if(mLayoutMode==VHV2LiveDef.VHV2LiveVideoResolutionMode.VHV2LiveVideoResolutionMode_Landscape){
            encoderParam.videoResolutionMode = V2TXLiveDef.V2TXLiveVideoResolutionMode.V2TXLiveVideoResolutionModeLandscape;
        }else{
            encoderParam.videoResolutionMode = V2TXLiveDef.V2TXLiveVideoResolutionMode.V2TXLiveVideoResolutionModePortrait;
        }
        switch (param.videoResolution) {
            case VHV2LiveVideoResolution_160x160:
                encoderParam.videoResolution = V2TXLiveDef.V2TXLiveVideoResolution.V2TXLiveVideoResolution160x160;
                break;
            case VHV2LiveVideoResolution_270x270:
                encoderParam.videoResolution = V2TXLiveDef.V2TXLiveVideoResolution.V2TXLiveVideoResolution270x270;
                break;
            case VHV2LiveVideoResolution_320x180:
                encoderParam.videoResolution = V2TXLiveDef.V2TXLiveVideoResolution.V2TXLiveVideoResolution320x180;
                break;
            case VHV2LiveVideoResolution_320x240:
                encoderParam.videoResolution = V2TXLiveDef.V2TXLiveVideoResolution.V2TXLiveVideoResolution320x240;
                break;
            case VHV2LiveVideoResolution_480x270:
                encoderParam.videoResolution = V2TXLiveDef.V2TXLiveVideoResolution.V2TXLiveVideoResolution480x270;
                break;
            case VHV2LiveVideoResolution_480x360:
                encoderParam.videoResolution = V2TXLiveDef.V2TXLiveVideoResolution.V2TXLiveVideoResolution480x360;
                break;
            case VHV2LiveVideoResolution_480x480:
                encoderParam.videoResolution = V2TXLiveDef.V2TXLiveVideoResolution.V2TXLiveVideoResolution480x480;
                break;
            case VHV2LiveVideoResolution_640x360:
                encoderParam.videoResolution = V2TXLiveDef.V2TXLiveVideoResolution.V2TXLiveVideoResolution640x360;
                break;
            case VHV2LiveVideoResolution_640x480:
                encoderParam.videoResolution = V2TXLiveDef.V2TXLiveVideoResolution.V2TXLiveVideoResolution640x480;
                break;
            case VHV2LiveVideoResolution_960x540:
                encoderParam.videoResolution = V2TXLiveDef.V2TXLiveVideoResolution.V2TXLiveVideoResolution960x540;
                break;
            case VHV2LiveVideoResolution_1280x720:
                encoderParam.videoResolution = V2TXLiveDef.V2TXLiveVideoResolution.V2TXLiveVideoResolution1280x720;
                break;
            case VHV2LiveVideoResolution_1920x1080:
                encoderParam.videoResolution = V2TXLiveDef.V2TXLiveVideoResolution.V2TXLiveVideoResolution1920x1080;
                break;
        }

        // Records param's own toString text, not the converted encoder values, for later init
        // events.
        mCurrentResolution = param.toString();
        VLog.i(TAG, "mCurrentResolution " + mCurrentResolution);
        return encoderParam;
    }

    /**
     * PAUSE and STOP send a live_over room message, RESUME and ConnectSuccess send live_start, and
     * Reconnecting and Disconnected only notify and report; states with no case do nothing.
     * mLiveObserver is dereferenced with no null check, so an observer must be set before
     * pausePush, resumePush or stopPush. RESUME sends its message before notifying the observer,
     * while the other cases notify first.
     */
    protected void changeState(VHV2LiveDef.VHV2LivePushStatus state) {
        switch (state) {
            case VHV2LivePushStatus_PAUSE:
                JSONObject pauseBody = new JSONObject();
                try {
                    pauseBody.put("type", "live_over");
                    pauseBody.put("room", mRoomId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mLiveObserver.onPushStatusUpdate(VHV2LiveDef.VHV2LivePushStatus.VHV2LivePushStatus_PAUSE, "暂停推流");
                trackInitEvent("113112", "push pause");
                VHAPI.sendMsg(pauseBody.toString(), mAccessToken, "service_room", mRoomId, null, null);
                break;
            case VHV2LivePushStatus_RESUME:
                JSONObject resumeBody = new JSONObject();
                try {
                    resumeBody.put("type", "live_start");
                    resumeBody.put("room", mRoomId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                VHAPI.sendMsg(resumeBody.toString(), mAccessToken, "service_room", mRoomId, null, null);
                mLiveObserver.onPushStatusUpdate(VHV2LiveDef.VHV2LivePushStatus.VHV2LivePushStatus_RESUME, "恢复推流");
                trackInitEvent("113111", "push resume");
                break;
            case VHV2LivePushStatus_ConnectSuccess:
                JSONObject successBody = new JSONObject();
                try {
                    successBody.put("type", "live_start");
                    successBody.put("room", mRoomId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mLiveObserver.onPushStatusUpdate(VHV2LiveDef.VHV2LivePushStatus.VHV2LivePushStatus_ConnectSuccess, "推流线路链接成功");
                trackInitEvent("113105", "push connect success");
                VHAPI.sendMsg(successBody.toString(), mAccessToken, "service_room", mRoomId, null, null);
                break;
            case VHV2LivePushStatus_Reconnecting:
                mLiveObserver.onPushStatusUpdate(VHV2LiveDef.VHV2LivePushStatus.VHV2LivePushStatus_Reconnecting, "网络异常，正常尝试重新推流");
                trackInitEvent("113110", "push reconnecting");
                break;
            case VHV2LivePushStatus_Disconnected:
                mLiveObserver.onPushStatusUpdate(VHV2LiveDef.VHV2LivePushStatus.VHV2LivePushStatus_Disconnected, "网络异常，推流线路已断开");
                trackInitEvent("113114", "push disconnect");
                break;
            case VHV2LivePushStatus_STOP:
                JSONObject stopBody = new JSONObject();
                try {
                    stopBody.put("type", "live_over");
                    stopBody.put("room", mRoomId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mLiveObserver.onPushStatusUpdate(VHV2LiveDef.VHV2LivePushStatus.VHV2LivePushStatus_STOP, "停止推流");
                trackInitEvent("113107", "push disconnected");
                VHAPI.sendMsg(stopBody.toString(), mAccessToken, "service_room", mRoomId, null, null);
                break;
        }
    }

    /**
     * The final roomId is captured for the log_info patch inside the async callback; mRoomId may
     * have changed by the time the response arrives.
     */
    private void disPatchURL(final String roomId, String accessToken) {
        if (dispatching) {
            return;
        }
        dispatching = true;
        VHAPI.getPublishInfo(roomId, accessToken, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                L.e(TAG, e.getMessage());
                // Clears the in-flight flag before posting, so a new startPush may dispatch again
                // even before the error callback runs.
                dispatching = false;
                trackInitEvent("113115", "dispatch network error");
                mDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mLiveObserver != null) {
                            mLiveObserver.onPushStatusUpdate(VHV2LiveDef.VHV2LivePushStatus.VHV2LivePushStatus_ConnectError, "初始化推流信息请求失败");
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                dispatching = false;
                // The body is read on the callback's own thread and only the resulting string is
                // posted to the main-thread handler.
                final String content = response.body().string();
                mDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject result = new JSONObject(content);
                            final String msg = result.optString("msg");
                            int code = result.optInt("code");
                            // Only code 200 proceeds. It expects data, then publish_server, then
                            // the CSS publish object, then rtmp_over_srt; a missing level yields
                            // null and a NullPointerException that the catch below reports as a
                            // ConnectError.
                            if (code == 200) {
                                JSONObject data = result.optJSONObject("data");
                                JSONObject pushObj = data.optJSONObject("publish_server");
                                JSONObject logObj = data.optJSONObject("log_info");
                                // room_id is added to log_info before initBaseData reads it, so
                                // logged data carries the room this request was made for.
                                if(null!=logObj) {
                                    logObj.put("room_id", roomId);
                                }
                                JSONObject tcPushCss = pushObj.optJSONObject("publish_tencent_css");
                                JSONObject rtmp_over_srt = tcPushCss.optJSONObject("rtmp_over_srt");
                                String url = rtmp_over_srt.optString("url");
                                String streamName = rtmp_over_srt.optString("streamname");
                                // optString gives "" for missing keys, so url "u" and streamname
                                // "s" build "u/s", and both missing build "/".
                                mURL = url + "/" + streamName;
                                if(!TextUtils.isEmpty(logReportRoomId)) {
                                    LogInfo.getInstance().roomId = logReportRoomId;
                                }else{
                                    LogInfo.getInstance().roomId = mRoomId;
                                }
                                if (logObj != null) {
                                    VLog.d(TAG, logObj.toString());
                                    LogInfo.getInstance().initBaseData(logObj);
                                }
                                // 设置日志参数
                                setLogParam(LogInfo.getInstance().toString());
                                int retCode = 0;
                                if (mLivePusher != null) {
                                    retCode = mLivePusher.startPush(mURL);
                                }
                                // A nonzero start code is passed to onError and reported; the
                                // event keyed "2002" below is reported in both the success and
                                // failure cases.
                                if (retCode != 0) {
                                    //开始推流失败
                                    if (mLiveObserver != null)
                                        mLiveObserver.onError(retCode, "开始推流失败");
                                    trackInitEvent("113115", "startPush_error_code_" + retCode);
                                }
                                trackInitEvent("2002", "");
                            } else {
                                trackInitEvent("113115", "get_push_info_err_" + msg);
                                if (mLiveObserver != null)
                                    mLiveObserver.onPushStatusUpdate(VHV2LiveDef.VHV2LivePushStatus.VHV2LivePushStatus_ConnectError, msg);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            trackInitEvent("113115", "get_push_info_exception");
                            if (mLiveObserver != null)
                                mLiveObserver.onPushStatusUpdate(VHV2LiveDef.VHV2LivePushStatus.VHV2LivePushStatus_ConnectError, "初始化调度信息失败");
                        }
                    }
                });
            }
        });
    }

    /**
     * Passes the parameter straight to the shared LogInfo, so it affects every later report that
     * reads LogInfo.
     */
    public void addExtraLogParam(String param) {
        LogInfo.getInstance().setExtraData(param);
    }

    public void setLogParam(String param) {
        this.mLog = TextUtils.isEmpty(param) ? "{}" : param;
    }

    /**
     * Turns on console logging before setting the license. A nonzero onLicenceLoaded result flips
     * mLicenseLoadSuccess to false and forwards the code and reason to the observer if one is set.
     */
    private void setLicense(Context context, String url, String key) {
        V2TXLiveDef.V2TXLiveLogConfig liveLogConfig = new V2TXLiveDef.V2TXLiveLogConfig();
        liveLogConfig.enableConsole = true;
        V2TXLivePremier.setLogConfig(liveLogConfig);
        V2TXLivePremier.setLicence(context, url, key);
        V2TXLivePremier.setObserver(new V2TXLivePremier.V2TXLivePremierObserver() {
            @Override
            public void onLicenceLoaded(int result, String reason) {
                super.onLicenceLoaded(result, reason);
                if (result != 0) {
                    mLicenseLoadSuccess = false;
                    if (mLiveObserver != null)
                        mLiveObserver.onError(result, reason);
                    VLog.e(TAG, reason);
                } else {
                    VLog.i(TAG, reason);
                }
            }
        });
    }

    /**
     * Uses the LogInfo JSON as the base when its text is not empty; otherwise it makes a
     * session_id of "android" plus the current millis. tt is the millis since the previous report,
     * e.g. a reset, then a report at 1000 (tt 0), then the runnable at 31000 gives tt 30000. Text
     * that is not JSON throws JSONException, which is caught, and that event is dropped.
     */
    private void trackLiveEvent(String keyName) {
        try {
            JSONObject params = null;
            if (!TextUtils.isEmpty(LogInfo.getInstance().toString())) {
                params = new JSONObject(LogInfo.getInstance().toString());

            } else {
                params = new JSONObject();

                String session_id = "android" +System.currentTimeMillis();
                params.put("session_id", session_id);
            }
            if(lastLogReportTime==0){
                lastLogReportTime=System.currentTimeMillis();
            }
            long tt = System.currentTimeMillis()-lastLogReportTime;
            lastLogReportTime=System.currentTimeMillis();
            params.put("tt", tt);
            params.put("videoWidth", videoWidth);
            params.put("videoHeight", videoHeight);
            LogReporter.getInstance().onCollectionWithBData(keyName, params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds on the same LogInfo base as trackLiveEvent and adds room, url, resolution, message,
     * app id and, when known, network type. The message is set as LogReporter's error before the
     * event is collected.
     */
    private void trackInitEvent(String keyName, String msg) {
        try {
            JSONObject params = null;
            if (!TextUtils.isEmpty(LogInfo.getInstance().toString())) {
                params = new JSONObject(LogInfo.getInstance().toString());

            } else {
                params = new JSONObject();

                String session_id = "android" +System.currentTimeMillis();
                params.put("session_id", session_id);
            }
            params.put("roomId", mRoomId);
            params.put("url", mURL);
            params.put("resolution", mCurrentResolution);
            params.put("msg", msg);
            params.put("app_id", mIdentifier);

            String cn = getNetworkType(mContext);
            if (cn != null) {
                params.put("cn_v2", cn);
            }
            LogReporter.getInstance().setErr(msg);
            LogReporter.getInstance().onCollectionWithBData(keyName, params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /***
     *@description 获取网络类型
     * @param context 当前上下文
     */
    private static String getNetworkType(Context context) {
        // Returns null when there is no context, no active network or the network is unavailable,
        // and also for any transport that is neither Wi-Fi nor mobile.
        String network = null;
        if (context != null) {

            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            if (null == networkInfo
                    || !networkInfo.isAvailable()) {
                return null;
            }
            int nType = networkInfo.getType();
            if (nType == ConnectivityManager.TYPE_WIFI) {
                // WIFI
                network = "WIFI";
            } else if (nType == ConnectivityManager.TYPE_MOBILE) {
                // Mobile subtypes are tested in order: LTE without roaming gives 4G, UMTS, HSDPA
                // or EVDO_0 without roaming gives 3G, and GPRS, EDGE or CDMA without roaming gives
                // 2G. Every other case gives "5G", so LTE while roaming also reaches that branch.
                int nSubType = networkInfo.getSubtype();
                TelephonyManager mTelephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (nSubType == TelephonyManager.NETWORK_TYPE_LTE && !mTelephony.isNetworkRoaming()) {
                    network = "4G";//4G
                } else if (nSubType == TelephonyManager.NETWORK_TYPE_UMTS
                        || nSubType == TelephonyManager.NETWORK_TYPE_HSDPA
                        || (nSubType == TelephonyManager.NETWORK_TYPE_EVDO_0 && !mTelephony.isNetworkRoaming())) {
                    network = "3G";
                } else if (nSubType == TelephonyManager.NETWORK_TYPE_GPRS
                        || nSubType == TelephonyManager.NETWORK_TYPE_EDGE
                        || (nSubType == TelephonyManager.NETWORK_TYPE_CDMA && !mTelephony.isNetworkRoaming())) {
                    network = "2G";
                } else {
                    network = "5G";
                }
            }
        }
        return network;
    }

}
