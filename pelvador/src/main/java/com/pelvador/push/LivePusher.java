/*
 * Pushes frames from a video capture and an audio capture into the native engine's publish
 * instance, and turns the engine's result codes into state changes and errors for one listener.
 * The constructor wires each capture's data callback straight to the engine and registers an
 * observer whose events are re-posted to a main-thread Handler. Only there does code 0 move the
 * state to START, while codes 1, 6 and 8 report an error and stop. setLogParam must be called
 * before start to take effect, because start reads the log parameters only at that point.
 */
package com.pelvador.push;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelvador.framework.logger.L;
import com.pelvador.jni.PelvadorLiveApi;
import com.pelvador.jni.PelvadorLiveObs;
import com.pelvador.jni.VideoInfo;
import com.pelvador.lss.push.IVHCapture;
import com.pelvador.lss.push.VHLivePushConfig;
import com.pelvador.lss.push.VHLivePusher;
import com.pelvador.lss.push.listener.OnDataReceivedListener;
import com.pelvador.player.Constants;
import com.pelvador.player.VHPlayerListener;

/**
 * Pushes a video and an audio capture to a URL through the native engine's push instance, as
 * lss's VHLivePusher does.
 */
public class LivePusher {

    private static final String TAG = "LivePusher";

    private final IVHCapture mVideoCapture;
    private final IVHCapture mAudioCapture;
    private final String mConfigParam;
    private final PelvadorLiveApi mAPI;
    private final Handler mDispatcher;
    private VHPlayerListener mListener;
    /**
     * IDLE until the first state change. changeState writes it on the main thread for engine
     * events and on the caller's thread for stop; being volatile, a read from any thread sees the
     * last write.
     */
    private volatile Constants.State mState = Constants.State.IDLE;
    /**
     * "{}" is what the engine gets as monitor log parameters if setLogParam is never called.
     */
    private String mLogParam = "{}";

    public LivePusher(IVHCapture videoCapture, IVHCapture audioCapture, VHLivePushConfig config) {
        mConfigParam = config.toString();
        mAPI = PelvadorLiveApi.getPushInstance();
        mVideoCapture = videoCapture;
        // Each captured frame goes to the engine as it is, with its full array length; for
        // example, a 640x480 NV21 frame is 460800 bytes.
        mVideoCapture.setOnDataReceivedListener(new OnDataReceivedListener() {
            @Override
            public void onData(byte[] yuv) {
                mAPI.PushVideoData(yuv, yuv.length);
            }
        });
        mAudioCapture = audioCapture;
        mAudioCapture.setOnDataReceivedListener(new OnDataReceivedListener() {
            @Override
            public void onData(byte[] pcm) {
                mAPI.PushAudioData(pcm, pcm.length);
            }
        });
        // Both captures are initialised with the same config whose string form the engine receives
        // in start.
        mVideoCapture.init(config);
        mAudioCapture.init(config);
        // Engine result codes arrive through VHApiEventCallback, which hands each one to
        // mDispatcher as a message.
        mAPI.AddPushObs(new PelvadorLiveObs(new VHApiEventCallback()));
        // Engine events are handled on the main thread.
        mDispatcher = new Handler(Looper.getMainLooper(), new OpenHandlerCallback());
    }

    public void setListener(VHPlayerListener listener) {
        mListener = listener;
    }

    public Constants.State getState() {
        return mState;
    }

    /**
     * Sent to the engine as its monitor log parameters at the next start.
     */
    public void setLogParam(String param) {
        mLogParam = param;
    }

    /**
     * Starts both captures and publishes to url; START follows once the engine reports publishing.
     * A start that fails stops the captures it has started.
     */
    public void start(String url) {
        // Each capture's own non-OK result code is passed on as the error type, so the listener
        // sees why it failed.
        int videoCode = mVideoCapture.startCapture();
        if (videoCode != IVHCapture.RESULT_OK) {
            sendError(VHLivePusher.ERROR_VIDEO_CAPTURE, videoCode, "视频采集启动失败！");
            return;
        }
        int audioCode = mAudioCapture.startCapture();
        if (audioCode != IVHCapture.RESULT_OK) {
            mVideoCapture.stopCapture();
            sendError(VHLivePusher.ERROR_AUDIO_CAPTURE, audioCode, "音频集采启动失败！");
            return;
        }
        // SetParam gets the config string and the publish create type; any non-zero return counts
        // as a failure and becomes the error type.
        int paramCode = mAPI.SetParam(mConfigParam, PelvadorLiveApi.LiveCreateType.kLivePublish.getValue());
        if (paramCode != 0) {
            mVideoCapture.stopCapture();
            mAudioCapture.stopCapture();
            sendError(VHLivePusher.ERROR_PUSH, paramCode, "直播参数有误！");
            return;
        }
        // The log parameters are handed over just before publishing. The state is left as it was
        // until the engine reports code 0.
        mAPI.SetMonitorLogParam(mLogParam);
        mAPI.StartPublish(url);
    }

    /**
     * The engine is stopped first and then both captures. STOP is set and reported on every call,
     * whatever the current state.
     */
    public void stop() {
        mAPI.StopPublish();
        mVideoCapture.stopCapture();
        mAudioCapture.stopCapture();
        changeState(Constants.State.STOP);
    }

    /**
     * Notifies the listener on the calling thread; with no listener the state still changes.
     */
    private void changeState(Constants.State state) {
        mState = state;
        if (mListener != null) {
            mListener.onStateChanged(state);
        }
    }

    /**
     * Only logs and notifies, leaving the state unchanged, so any caller that needs the push
     * stopped calls stop itself, as the handler does.
     */
    private void sendError(int errorCode, int errorType, String msg) {
        L.e(TAG, msg);
        if (mListener != null) {
            mListener.onError(errorCode, errorType, msg);
        }
    }

    class VHApiEventCallback implements PelvadorLiveObs.LiveCallback {

        @Override
        public void notifyEvent(int resultCode, String content) {
            // The message's what carries the engine's result code and its obj carries the text,
            // which the handler casts back to String for errors.
            Message.obtain(mDispatcher, resultCode, content).sendToTarget();
        }

        /**
         * The data callbacks below do nothing: notifyAudioData answers 0 and insertHardDecodedData
         * answers null.
         */
        @Override
        public void notifyVideoData(byte[] data) {
        }

        @Override
        public int notifyAudioData(byte[] data, int size) {
            return 0;
        }

        @Override
        public void onHardDecodeVideoData(byte[] data, int size, int width, int height, long timestamp) {
        }

        @Override
        public VideoInfo insertHardDecodedData() {
            return null;
        }
    }

    class OpenHandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            // 0 is publishing; 1 (connect), 6 (parameters) and 8 (send) are failures that stop
            // the push.
            switch (msg.what) {
                case 0:
                    changeState(Constants.State.START);
                    break;
                case 1:
                case 6:
                case 8:
                    sendError(VHLivePusher.ERROR_PUSH, msg.what, (String) msg.obj);
                    stop();
                    break;
            }
            // Returning false lets the Handler run its own handleMessage, which does nothing here.
            // Codes other than 0, 1, 6 and 8 are ignored.
            return false;
        }
    }
}
