/*
 * Stores each setting in a public field where it can be read back; most calls return 0.
 */
package com.tencent.live2;

import android.graphics.Bitmap;
import android.view.SurfaceView;

import com.tencent.liteav.device.TXDeviceManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the LiteAV engine's pusher, written from VHV2LivePusher's calls alone. Its state is
 * plain; nothing is captured or sent. No licence is ever loaded (see V2TXLivePremier), so
 * startPush always fails with -5, invalid licence.
 */
public abstract class V2TXLivePusher {

    public V2TXLivePusherObserver observer;
    public boolean customVideoProcess;
    public V2TXLiveDef.V2TXLiveAudioQuality audioQuality;
    public SurfaceView renderView;
    public V2TXLiveDef.V2TXLiveMirrorType renderMirror;
    public boolean encoderMirror;
    public V2TXLiveDef.V2TXLiveFillMode fillMode;
    public V2TXLiveDef.V2TXLiveRotation rotation;
    public boolean camera;
    public boolean frontCamera;
    public Bitmap virtualCamera;
    public boolean microphone;
    public boolean audioPaused;
    public boolean videoPaused;
    public V2TXLiveDef.V2TXLiveVideoEncoderParam videoQuality;
    public String url;
    public Bitmap watermark;
    public final Map<String, Object> properties = new HashMap<>();
    private final TXDeviceManager mDeviceManager = new TXDeviceManager();

    public void setObserver(V2TXLivePusherObserver observer) {
        this.observer = observer;
    }

    public int enableCustomVideoProcess(boolean enable, V2TXLiveDef.V2TXLivePixelFormat format, V2TXLiveDef.V2TXLiveBufferType type) {
        customVideoProcess = enable;
        return 0;
    }

    public int setAudioQuality(V2TXLiveDef.V2TXLiveAudioQuality quality) {
        audioQuality = quality;
        return 0;
    }

    public int setRenderView(SurfaceView view) {
        renderView = view;
        return 0;
    }

    public int setRenderMirror(V2TXLiveDef.V2TXLiveMirrorType type) {
        renderMirror = type;
        return 0;
    }

    public int setEncoderMirror(boolean mirror) {
        encoderMirror = mirror;
        return 0;
    }

    public int setRenderFillMode(V2TXLiveDef.V2TXLiveFillMode mode) {
        fillMode = mode;
        return 0;
    }

    public int setRenderRotation(V2TXLiveDef.V2TXLiveRotation rotation) {
        this.rotation = rotation;
        return 0;
    }

    /**
     * Fires onCaptureFirstVideoFrame at once on the caller's thread, where the SDK waits for a
     * captured frame.
     */
    public int startCamera(boolean front) {
        camera = true;
        frontCamera = front;
        if (observer != null) {
            observer.onCaptureFirstVideoFrame();
        }
        return 0;
    }

    public int stopCamera() {
        camera = false;
        return 0;
    }

    public int startVirtualCamera(Bitmap image) {
        virtualCamera = image;
        return 0;
    }

    public int stopVirtualCamera() {
        virtualCamera = null;
        return 0;
    }

    public int startMicrophone() {
        microphone = true;
        if (observer != null) {
            observer.onCaptureFirstAudioFrame();
        }
        return 0;
    }

    public int stopMicrophone() {
        microphone = false;
        return 0;
    }

    public int pauseAudio() {
        audioPaused = true;
        return 0;
    }

    public int pauseVideo() {
        videoPaused = true;
        return 0;
    }

    public int resumeAudio() {
        audioPaused = false;
        return 0;
    }

    public int resumeVideo() {
        videoPaused = false;
        return 0;
    }

    public int startPush(String url) {
        this.url = url;
        return -5;
    }

    public int stopPush() {
        return 0;
    }

    /**
     * Always 0 here, matching startPush never succeeding; the SDK returns 1 while pushing.
     */
    public int isPushing() {
        return 0;
    }

    public void release() {
        observer = null;
    }

    public int setVideoQuality(V2TXLiveDef.V2TXLiveVideoEncoderParam param) {
        videoQuality = param;
        return 0;
    }

    /**
     * x, y and scale are ignored here; the SDK uses them to place and size the watermark.
     */
    public int setWatermark(Bitmap image, float x, float y, float scale) {
        watermark = image;
        return 0;
    }

    public int setProperty(String key, Object value) {
        properties.put(key, value);
        return 0;
    }

    public TXDeviceManager getDeviceManager() {
        return mDeviceManager;
    }
}
