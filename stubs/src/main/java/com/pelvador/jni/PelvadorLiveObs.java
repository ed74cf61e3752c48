package com.pelvador.jni;

/**
 * Stand-in for the native media engine's observer: carries the callback that the engine calls
 * with events and media.
 */
public class PelvadorLiveObs {

    final LiveCallback mCallback;

    public PelvadorLiveObs(LiveCallback callback) {
        mCallback = callback;
    }

    public interface LiveCallback {
        void notifyVideoData(byte[] data);

        int notifyAudioData(byte[] data, int size);

        void onHardDecodeVideoData(byte[] data, int size, int width, int height, long timestamp);

        VideoInfo insertHardDecodedData();

        void notifyEvent(int code, String content);
    }
}
