package com.tencent.liteav.device;

/**
 * Stand-in for the LiteAV engine's camera controls: plain state.
 */
public class TXDeviceManager {

    public boolean autoFocus = true;
    public int focusX;
    public int focusY;
    public boolean torch;
    public float zoomRatio;

    public int enableCameraAutoFocus(boolean enable) {
        autoFocus = enable;
        return 0;
    }

    public int setCameraFocusPosition(int x, int y) {
        focusX = x;
        focusY = y;
        return 0;
    }

    public boolean enableCameraTorch(boolean enable) {
        torch = enable;
        return true;
    }

    /**
     * The stand-in camera zooms up to 5 times.
     */
    public float getCameraZoomMaxRatio() {
        return 5f;
    }

    public int setCameraZoomRatio(float ratio) {
        zoomRatio = ratio;
        return 0;
    }
}
