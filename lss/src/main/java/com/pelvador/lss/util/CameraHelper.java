package com.pelvador.lss.util;

import android.app.Activity;
import android.hardware.Camera;

/**
 * The camera calls of VHVideoCaptureView.
 */
public class CameraHelper {

    public Camera openCamera(int cameraId) {
        return Camera.open(cameraId);
    }

    public int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    public void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        Camera.getCameraInfo(cameraId, info);
    }

    /**
     * The clockwise turn that shows the camera's picture upright on the activity's display; a
     * front camera's picture is mirrored as well.
     */
    public int getCameraDisplayOrientation(Activity activity, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        getCameraInfo(cameraId, info);
        int degrees = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }
}
