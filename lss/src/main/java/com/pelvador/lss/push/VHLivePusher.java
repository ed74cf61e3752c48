/*
 * Runs one live push session. It feeds audio and video capture output to a native push API, either
 * as raw PCM/YUV or as H.264 from a hardware encoder. It then resolves a publish URL from a server
 * request and starts native publishing. Native events go through VHApiEventCallback to a
 * main-looper Handler, where OpenHandlerCallback turns them into listener events and errors;
 * connect, parameter and send errors end in pause. mStatus gates the lifecycle: start only acts
 * from IDEL or STOPED, a successful startPush sets STARTED, pause and stop set STOPED, and release
 * sets END.
 */
package com.pelvador.lss.push;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.pelvador.framework.VHAPI;
import com.pelvador.framework.logger.L;
import com.pelvador.framework.logger.LogInfo;
import com.pelvador.jni.PelvadorLiveApi;
import com.pelvador.jni.PelvadorLiveObs;
import com.pelvador.jni.VideoInfo;
import com.pelvador.lss.push.coder.VideoHardEnCoder;
import com.pelvador.lss.push.listener.OnDataReceivedListener;
import com.pelvador.lss.push.listener.VHPushLiveListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance owns one video and one audio capture and adds one observer to the instance returned
 * by getPushInstance.
 */
public class VHLivePusher implements IVHLivePusher {

    /**
     * 错误常量：表示连接服务器失败或者中断
     */
    public static final int ERROR_PUSH = 1;
    /**
     * 错误常量：采集视频数据失败
     */
    public static final int ERROR_VIDEO_CAPTURE = 2;
    /**
     * 内部错误码：连接服务器失败
     */
    public static final int ERROR_AUDIO_CAPTURE = 3;
    /**
     * 内部错误码：连接服务器失败
     */
    public static final int ERROR_CONNECT = 1;
    /**
     * 内部错误码：发送数据失败
     */
    private static final int ERROR_SEND = 2;
    /**
     * 内部错误码：参数错误
     */
    private static final int ERROR_PARAM = 3;
    /**
     * 事件：推流服务开始连接
     */
    public static final int EVENT_STATUS_STARTING = 1;
    /**
     * 事件：推流服务开始直播成功
     */
    public static final int EVENT_STATUS_STARTED = 2;
    /**
     * 事件：直播停止成功
     */
    public static final int EVENT_STATUS_STOPED = 3;
    /**
     * 事件：推流服务上传速度更新
     */
    public static final int EVENT_UPLOAD_SPEED = 4;
    /**
     * 事件：推流网络阻塞
     */
    public static final int EVENT_NETWORK_OBS = 5;
    /**
     * 事件：推流网络阻塞恢复
     */
    public static final int EVENT_NETWORK_UNOBS = 6;
    public static final String TAG = "VHLivePusher";

    public boolean resumeAble() {
        // A push can resume only while a URL is kept, that is from startPush until stop or release.
        return !TextUtils.isEmpty(mURL);
    }

    /**
     * Taken from config.toString() once, passed to SetParam on every startPush, and logged when
     * native reports a parameter error.
     */
    private String mConfigParam = "";
    private VideoHardEnCoder mHardEncoder;
    private IVHCapture mVideoCapture;
    private IVHCapture mAudioCapture;
    private VHPushLiveListener mListener;
    private PelvadorLiveApi mAPI = null;
    private PelvadorLiveObs mObs;
    /**
     * Bound to the main looper, so dispatch results and native events are handled there, along
     * with the listener calls and status changes they cause.
     */
    private Handler mDispatcher;
    private Status mStatus = Status.IDEL;
    /**
     * Room id and token are stored only after a successful dispatch; until then sendMsg sends
     * empty strings.
     */
    private String mRoomId = "";
    private String mAccessToken = "";
    private String mURL = "";
    /**
     * Stays null until a dispatch succeeds; startPush calls toString on it, and both of its
     * callers run after a successful dispatch.
     */
    private LogInfo mLogParam;
    /**
     * Replaced in the constructor by config.encodeType; every video frame and lifecycle call
     * checks it to choose the hardware-encoder path.
     */
    private int encodeType = VHLivePushFormat.ENCODE_TYPE_SOFT;

    public VHLivePusher(IVHCapture videoCapture, IVHCapture audioCapture, VHLivePushConfig config) {
        mConfigParam = config.toString();
        mAudioCapture = audioCapture;
        // Each PCM buffer is pushed to native with its whole length as the size.
        mAudioCapture.setOnDataReceivedListener(new OnDataReceivedListener() {
            @Override
            public void onData(byte[] pcm) {
                // Reads the mAPI field when data arrives; the field is assigned later in this
                // constructor, before any capture is started.
                mAPI.PushAudioData(pcm, pcm.length);
            }
        });
        mVideoCapture = videoCapture;
        // In hard mode a frame only goes to the encoder, which returns H.264 through onSample;
        // otherwise the raw YUV is pushed directly.
        mVideoCapture.setOnDataReceivedListener(new OnDataReceivedListener() {
            @Override
            public void onData(byte[] yuv) {
                if (encodeType == VHLivePushFormat.ENCODE_TYPE_HARD) {
                    mHardEncoder.setSample(yuv);
                } else {
                    mAPI.PushVideoData(yuv, yuv.length);
                }


            }
        });

        mAPI = PelvadorLiveApi.getPushInstance();
        mObs = new PelvadorLiveObs(new VHApiEventCallback());
        // Native events for this pusher arrive through this observer and end up in
        // VHApiEventCallback.notifyEvent.
        mAPI.AddPushObs(mObs);
        mDispatcher = new Handler(Looper.getMainLooper(), new OpenHandlerCallback());

        //初始化音视频
        mAudioCapture.init(config);
        // Both captures are initialised with the same config before the encoder, if any, is set
        // up.
        mVideoCapture.init(config);

        encodeType = config.encodeType;
        if (encodeType == VHLivePushFormat.ENCODE_TYPE_HARD) {
            mHardEncoder = new VideoHardEnCoder();
            mHardEncoder.setOnEncodedListener(new VideoHardEnCoder.OnEncodedListener() {
                @Override
                public void onSample(byte[] data, int type) {
                    // Logs the gap since the previous encoded sample; times is set at
                    // construction, so the first gap covers the time since the pusher was built.
                    long curTimes = System.currentTimeMillis();
                    Log.e(TAG, "解码后，往底层抛数据的时间间隔，单位毫秒：" +

                            (System.currentTimeMillis() - times));
                    times = curTimes;
                    // The sample type from the encoder is passed through to native unchanged.
                    mAPI.PushH264Data(data, data.length, type);
                }
            });
            // Landscape passes width then height; any other orientation swaps them, so a 1280x720
            // config in portrait builds a 720x1280 encoder. The last two arguments are fixed and
            // do not come from config.
            if (config.screenOri == VHLivePushFormat.SCREEN_ORI_LANDSPACE) {
                mHardEncoder.init(config.videoWidth, config.videoHeight, 15, 500000);
            } else {
                mHardEncoder.init(config.videoHeight, config.videoWidth, 15, 500000);
            }
        }


    }

    long times = System.currentTimeMillis();

    @Override
    public void start(String roomId, String accessToken) {
        // An empty room id or token is ignored silently, with no event or error.
        if (TextUtils.isEmpty(roomId) || TextUtils.isEmpty(accessToken)) {
            return;
        }
        // STARTED and END only log; IDEL and STOPED begin a new dispatch, so a stopped pusher
        // fetches a fresh URL.
        switch (mStatus) {
            case STARTED:
                L.w(TAG, "livepusher already started");
                break;
            case IDEL:
            case STOPED:
                disPatchURL(roomId, accessToken);
                break;
            case END:
                L.e(TAG, "status error:audioCapture already released");
                break;
        }

    }

    @Override
    public void stop() {
        // Same as pause, but clearing the URL makes resumeAble false, so a later resume does
        // nothing.
        pause();
        mURL = "";
    }

    @Override
    public void pause() {
        // Stops native publishing first, then both captures, then the hardware encoder. The event
        // and message below are sent whatever the previous status was, and mURL is kept so resume
        // can restart.
        mAPI.StopPublish();
        mVideoCapture.stopCapture();
        mAudioCapture.stopCapture();
        if (encodeType == VHLivePushFormat.ENCODE_TYPE_HARD) {
            mHardEncoder.stop();
        }

        sendEvent(EVENT_STATUS_STOPED, "stop");

        // Uses the room id and token stored by the last successful dispatch.
        sendMsg("StreamOver");

        mStatus = Status.STOPED;
    }

    @Override
    public void resume() {
        // Restarts with the stored URL and the last log parameters, without a new server request.
        if (resumeAble())
            startPush(mURL);
    }

    @Override
    public void release() {
        // Only a running push is stopped; a paused one already sent its stop event and StreamOver
        // message.
        if (mStatus == Status.STARTED) {
            stop();
        }

        // After this, status END makes start refuse to run.
        mVideoCapture.releaseCapture();
        mAudioCapture.releaseCapture();
        if (encodeType == VHLivePushFormat.ENCODE_TYPE_HARD) {
            mHardEncoder.release();
        }
        // A paused push kept its URL; resume has nothing to restart after a release.
        mURL = "";
        mStatus = Status.END;
    }

    @Override
    public Status getStatus() {
        return mStatus;
    }

    @Override
    public void addListener(VHPushLiveListener listener) {
        mListener = listener;
    }

    /**
     * Without a listener, events and errors are dropped.
     */
    private void sendEvent(int status, String msg) {
        if (mListener != null) {
            mListener.onEvent(status, msg);
        }
    }

    private void sendError(int errorCode, int innerErrorCode, String msg) {
        if (mListener != null) {
            mListener.onError(errorCode, innerErrorCode, msg);
        }
    }

    /**
     * Set while a publish-info request is in flight, so repeated start calls do not send
     * overlapping requests.
     */
    private boolean dispatching = false;

    /**
     * Sends STARTING, requests publish info, and posts the result to mDispatcher so parsing,
     * errors and startPush run on the main thread.
     */
    private void disPatchURL(final String roomId, final String accessToken) {
        if (dispatching)
            return;
        dispatching = true;
        sendEvent(EVENT_STATUS_STARTING, "");

        VHAPI.getPublishInfo(roomId, accessToken, new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                L.e(TAG, e.getMessage());
                // Cleared before the error is posted, so a start call made after this failure can
                // send a new request.
                dispatching = false;
                mDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        sendError(ERROR_PUSH, ERROR_CONNECT, "初始化视频信息失败!");
                    }
                });
            }

            @Override
            public void onResponse(final Call call, Response response) throws IOException {
                dispatching = false;
                // The body is read once here, before posting, and only the string goes to the main
                // thread.
                final String content = response.body().string();
                mDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!TextUtils.isEmpty(content)) {
                                JSONObject result = new JSONObject(content);
                                String msg = result.optString("msg");
                                int code = result.optInt("code");
                                // Only code 200 continues; any other code reports the server's msg
                                // text with ERROR_CONNECT.
                                if (code == 200) {
                                    JSONObject data = result.optJSONObject("data");
                                    // optJSONObject returns null for a missing key, so a missing
                                    // data, publish_server or log_info object causes a
                                    // NullPointerException; the catch below reports it as the
                                    // generic error.
                                    JSONObject pushObj = data.optJSONObject("publish_server");
                                    JSONObject logObj = data.optJSONObject("log_info");

                                    DispatchParam dispatchParam = new DispatchParam();
                                    mLogParam = new LogInfo();
                                    JSONArray urllist = pushObj.optJSONArray("publish_domainname");
                                    List<String> urls = new ArrayList<>();
                                    // Every domain name is collected, but getURL uses only the
                                    // first; an empty array makes getURL throw, which is also
                                    // caught below.
                                    for (int i = 0; i < urllist.length(); i++) {
                                        urls.add(urllist.optString(i));
                                    }

                                    dispatchParam.urls = urls;

                                    JSONObject args = pushObj.optJSONObject("publish_args");

                                    dispatchParam.accesstoken = args.optString("accesstoken");
                                    dispatchParam.token = args.optString("token");
                                    dispatchParam.mixer = args.optString("mixer");
                                    dispatchParam.vhost = args.optString("vhost");
                                    dispatchParam.roomId = roomId;

                                    mLogParam.session_id = logObj.optString("session_id");
                                    mLogParam.uid = logObj.optString("uid");
                                    mLogParam.ip = logObj.optString("ip");
                                    mLogParam.third_party_user_id = logObj.optString("third_party_user_id");
                                    mLogParam.account_id = logObj.optString("account_id");
                                    mLogParam.app_name = logObj.optString("app_name");
                                    mLogParam.roomId = roomId;

                                    // Stored only on success, so later StreamStart and StreamOver
                                    // messages carry this room and token.
                                    mRoomId = roomId;
                                    mAccessToken = accessToken;
                                    // Runs inside the try, so an exception thrown while starting
                                    // is reported as a dispatch failure.
                                    startPush(dispatchParam.getURL());
                                } else {
                                    sendError(ERROR_PUSH, ERROR_CONNECT, "初始化视频信息失败:" + msg);
                                }
                            } else {
                                sendError(ERROR_PUSH, ERROR_CONNECT, "初始化视频信息失败！");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            sendError(ERROR_PUSH, ERROR_CONNECT, "初始化视频信息失败！");
                        }
                    }
                });

            }
        });
    }

    /**
     * Starts video capture, then audio capture, then sets parameters, log parameters and
     * publishing. Each failure stops the captures already started and returns with mStatus
     * unchanged. mURL is stored before these steps, so a failed start can still be resumed.
     */
    private void startPush(String url) {
        L.i(TAG, "URL:" + url);
        if (TextUtils.isEmpty(url))
            return;
        mURL = url;
        //开启视频采集
        int videoCode = mVideoCapture.startCapture();
        // Video fails before audio starts, so there is nothing to roll back.
        if (videoCode != IVHCapture.RESULT_OK) {
            sendError(ERROR_VIDEO_CAPTURE, videoCode, "视频采集启动失败！");
            return;
        }
        //开启音频采集
        int audioCode = mAudioCapture.startCapture();
        // Same rule for audio: -1 means started, any other value is reported under
        // ERROR_AUDIO_CAPTURE. A start that fails stops the captures it has started.
        if (audioCode != IVHCapture.RESULT_OK) {
            mVideoCapture.stopCapture();
            sendError(ERROR_AUDIO_CAPTURE, audioCode, "音频集采启动失败！");
            return;
        }

        //设置参数
        if (mAPI.SetParam(mConfigParam, PelvadorLiveApi.LiveCreateType.kLivePublish.getValue()) != 0) {
            mVideoCapture.stopCapture();
            mAudioCapture.stopCapture();
            sendError(ERROR_VIDEO_CAPTURE, ERROR_PARAM, "直播参数有误！");
            return;
        }
        //设置日志参数
        mAPI.SetMonitorLogParam(mLogParam.toString());
        //开始推流
        mAPI.StartPublish(url);
        // Set as soon as publishing is requested; native confirms later with event 0.
        mStatus = Status.STARTED;
    }

    //监听其他事件
    class VHApiEventCallback implements PelvadorLiveObs.LiveCallback {

        /**
         * Wraps the native code and text in a Message so OpenHandlerCallback handles it on the
         * main looper.
         */
        @Override
        public void notifyEvent(int resultCode, String content) {
            Message message = new Message();
            message.what = resultCode;
            message.obj = content;
            mDispatcher.sendMessage(message);
        }

        /**
         * Publishing uses only notifyEvent; these callbacks do nothing and return 0 or null.
         */
        @Override
        public void notifyVideoData(byte[] data) {

        }

        @Override
        public int notifyAudioData(byte[] data, int size) {
            return 0;
        }

        @Override
        public void onHardDecodeVideoData(byte[] byteBuffer, int index, int width, int height, long timestamp) {

        }

        @Override
        public VideoInfo insertHardDecodedData() {
            return null;
        }
    }

    class OpenHandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(final Message msg) {
            // Only notifyEvent sends Messages to this handler, and posted Runnables bypass
            // handleMessage, so obj is always the content string.
            String content = (String) msg.obj;
            // Code 9 reports upload speed and 0 reports that publishing started. Codes 1, 6 and 8
            // report an error and then pause. Codes 14 and 15 report network blocking and
            // recovery. Any other code is ignored.
            switch (msg.what) {
                case 9:
                    sendEvent(EVENT_UPLOAD_SPEED, content);
                    break;
                case 0:
                    // The hardware encoder starts only after native confirms publishing; encoded
                    // samples are pushed from then on.
                    if (encodeType == VHLivePushFormat.ENCODE_TYPE_HARD) {
                        mHardEncoder.start();
                    }
                    sendEvent(EVENT_STATUS_STARTED, content);
                    sendMsg("StreamStart");
                    break;
                case 1:
                    L.e(TAG, "connect error");
                    sendError(ERROR_PUSH, ERROR_CONNECT, "连接服务器失败！");
                    // pause keeps mURL, so resume can retry the same URL after a connect error.
                    pause();
                    break;
                case 6:
                    // 参数错误，关闭采集，停止连接
                    sendError(ERROR_PUSH, ERROR_PARAM, "参数设置有误!");
                    pause();
                    L.e(TAG, "param error:" + mConfigParam);
                    break;
                case 8:
                    sendError(ERROR_PUSH, ERROR_SEND, "发送数据失败！");
                    pause();
                    break;
                case 14: // 网络阻塞
                    L.w(TAG, "网络阻塞");
                    sendEvent(EVENT_NETWORK_OBS, "网络阻塞");
                    break;
                case 15: // 发送数据卡顿恢复
                    L.w(TAG, "发送数据卡顿恢复！");
                    sendEvent(EVENT_NETWORK_UNOBS, "网络恢复");
                    break;
            }
            // Returning false lets the Handler's own handleMessage run as well; a plain Handler
            // does nothing there.
            return false;
        }
    }

    /**
     * Publish arguments parsed from the server response, combined by getURL into the address
     * passed to startPush.
     */
    private class DispatchParam {
        List<String> urls;
        String token = "";
        String mixer = "";
        String accesstoken = "";
        String vhost = "";
        String roomId;

        /**
         * Takes the first domain and appends each argument after a "?". With domain D, vhost v,
         * token t, room 7, mixer m and access token k, it returns
         * D?vhost=v?token=t?webinar_id=7?ismix=0?mixserver=m?accesstoken=k/7.
         */
        String getURL() {
            return urls.get(0) + "?vhost=" + vhost + "?token=" + token + "?webinar_id=" + roomId + "?ismix=0?mixserver=" + mixer + "?accesstoken=" + accesstoken + "/" + roomId;
        }
    }

    /**
     * Reports a stream state change for the stored room and token; failures are ignored and the
     * response is only logged.
     */
    private void sendMsg(String type) {
        VHAPI.sendMsg("", mAccessToken, type, mRoomId, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                L.i(TAG, "sendMsg:" + response.body().string());
            }
        });
    }
}
