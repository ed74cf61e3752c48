/*
 * Opens a device camera, hands its preview to a VHFilterRenderer for filtered drawing, and exposes
 * capture control through IVHVideoCapture. The camera's lifetime follows the surface:
 * surfaceCreated opens it through startPreview, surfaceDestroyed releases it, and camera switches
 * do both in turn. Capture moves through the statuses IDEL, STARTED, STOPED and END; init only
 * takes a config while IDEL, and END cannot be left. Frames reach the caller through
 * setOnDataReceivedListener. Touches drive tap-to-focus and pinch zoom, and setCameraDrawMode
 * sizes the view inside its parent.
 */
package com.pelvador.lss.push;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pelvador.framework.logger.L;
import com.pelvador.lss.push.listener.OnDataReceivedListener;
import com.pelvador.lss.push.renderer.VHFilterRenderer;
import com.pelvador.lss.push.renderer.filter.VHBeautyFilter;
import com.pelvador.lss.push.renderer.filter.VHImageFilter;
import com.pelvador.lss.util.CGRectUtil;
import com.pelvador.lss.util.CGRectUtil.CGRect;
import com.pelvador.lss.util.CameraHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 推流视频预览 自定义View
 */

public class VHVideoCaptureView extends GLSurfaceView implements IVHVideoCapture{

    private static final String TAG = "VHVideoCaptureView";

    /**
     * Returned by startCapture when capture was already released (status END).
     */
    public static final int ERROR_STATE = 1;

    /**
     * Returned by startCapture when the last startPreview could not open or configure the camera.
     */
    public static final int ERROR_RECORDER_START_FAILED = 2;

    private VHFilterRenderer mRenderer;
    private Activity mActivity;
    private CameraHelper mCameraHelper;
    private Camera mCamera;

    /** 上级View */
    private ViewGroup mParentViewGroup;


    /** 预览宽度 */
    protected int mPreviewWidth = 640;
    /** 预览高度 */
    protected int mPreviewHeight = 480;
    /** 预览View的显示模式 */
    private int mDrawMode = VHLivePushFormat.DRAW_MODE_NONE;


    /**
     * Shared capture status that startCapture, stopCapture, releaseCapture and init(config) read
     * or change.
     */
    private IVHLivePusher.Status mStatus = IVHLivePusher.Status.IDEL;

    public VHVideoCaptureView(Context context) {
        super(context);
        if (!isInEditMode()){
            // Outside edit mode the context must be an Activity, or this cast throws; the Activity
            // is later used for orientation checks and for the gesture detectors.
            mActivity = (Activity) context;
        }
        init();
    }

    public VHVideoCaptureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()){
            mActivity = (Activity) context;
        }
        init();
    }

    private void init() {
        // Sets up an OpenGL ES 2.0 surface with 8-bit RGBA and a 16-bit depth buffer for the
        // renderer; startPreview later switches it to continuous rendering.
        mRenderer = new VHFilterRenderer(null);
        setEGLContextClientVersion(2);
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        getHolder().setFormat(PixelFormat.RGBA_8888);
        setRenderer(mRenderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        requestRender();
        mCameraHelper = new CameraHelper();
        // The parent may not be known yet, so setCameraDrawMode looks it up again when this is
        // still null.
        mParentViewGroup = (ViewGroup) getParent();

        getHolder().addCallback(new Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                L.i(TAG, "surfaceCreated...");
                // The camera is opened only once a surface exists, so a preview started here
                // always has a target to draw to.
                startPreview();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                L.i(TAG, "surfaceChanged:width=" + width + ",height:" + height);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                L.i(TAG, "surfaceDestoryed...");
                // Releasing on surface loss frees the camera; a new surfaceCreated reopens it with
                // the same mCameraId.
                releaseCamera();
            }
        });

        // Both detectors need mActivity, so the constructors must assign it before this point.
        mGestureDetector = new GestureDetector(mActivity, new VHGestureDetector());
        mScaleGestureDetector = new ScaleGestureDetector(mActivity, new VHScaleGestureDetector());

    }

    /**
     * 初始化
     */
    @Override
    public void init(VHLivePushConfig config) {
        // A config is ignored once capture has started, stopped or ended; the new size only takes
        // effect on the next startPreview.
        if (mStatus != IVHLivePusher.Status.IDEL) {
            return;
        }
        mPreviewWidth = config.videoWidth;
        mPreviewHeight = config.videoHeight;
    }

    @Override
    public int startCapture() {
        int code = RESULT_OK;
        // IDEL and STOPED can start; STARTED falls to default and returns RESULT_OK unchanged; END
        // is refused with ERROR_STATE.
        switch (mStatus) {
            case IDEL:
            case STOPED:
                // mCameraEnable reflects the last startPreview attempt, so a failed camera open
                // keeps capture from starting.
                if (mCameraEnable) {
                    mStatus = IVHLivePusher.Status.STARTED;
                    mRenderer.startPush();
                } else {
                    L.e(TAG, "video capture start failed,please check camera permission");
                    code = ERROR_RECORDER_START_FAILED;
                }
                break;
            case END:
                L.e(TAG, "status error:videoCapture already released");
                code = ERROR_STATE;
                break;
            default:
                break;
        }
        return code;
    }

    @Override
    public int stopCapture() {
        // Only a running capture is stopped; calling this in any other status is a no-op that
        // still returns RESULT_OK.
        if (mStatus == IVHLivePusher.Status.STARTED) {
            mRenderer.stopPush();
            mStatus = IVHLivePusher.Status.STOPED;
        }
        return RESULT_OK;
    }

    @Override
    public int releaseCapture() {
        stopCapture();
        // Status is set to END after stopping, so any later startCapture returns ERROR_STATE.
        mStatus = IVHLivePusher.Status.END;
        return RESULT_OK;
    }

    @Override
    public void setOnDataReceivedListener(final OnDataReceivedListener listener) {
        mRenderer.setOnDataReceivedListener(new OnDataReceivedListener() {
            @Override
            public void onData(byte[] data) {
                // While disabled, the camera still runs, but a black frame of the same size is
                // delivered.
                if (!mEnable) {
                    // The black buffer is reused while the frame length stays the same and rebuilt
                    // when it changes.
                    if (mBlackFrame == null || mBlackFrame.length != data.length) {
                        mBlackFrame = new byte[data.length];
                        // The first two thirds stay 0 and the last third is set to 128; for a YUV
                        // 4:2:0 frame this is zero luma with neutral chroma, so the image is
                        // black.
                        Arrays.fill(mBlackFrame, data.length * 2 / 3, data.length, (byte) 128);
                    }
                    data = mBlackFrame;
                }
                listener.onData(data);
            }
        });
    }

    /**
     * Set by setEnable; false makes the listener wrapper substitute mBlackFrame for each frame.
     */
    private boolean mEnable = true;
    private byte[] mBlackFrame;

    @Override
    public boolean setEnable(boolean enable) {
        this.mEnable = enable;
        // Always returns the value just stored.
        return mEnable;
    }

    @Override
    public int changeCamera(int cameraId) {
        long curTS = System.currentTimeMillis();
        // Switches are throttled to one per 2000 ms; a negative difference, from a clock set back,
        // also lets the switch through, and preTS starting at 0 makes the first call pass.
        if (curTS - preTS > 2000 || curTS - preTS < 0) {
            releaseCamera();
            mCameraId = cameraId;
            startPreview();
            preTS = curTS;
        }
        // Returns the camera id in use, which stays the old one when the call was throttled.
        return mCameraId;
    }

    @Override
    public int switchCamera() {
        long curTS = System.currentTimeMillis();
        if (curTS - preTS > 2000 || curTS - preTS < 0) {
            releaseCamera();
            // Cycles through the camera ids, e.g. id 1 with 2 cameras becomes (1+1) % 2 = 0.
            mCameraId = (++mCameraId) % mCameraHelper.getNumberOfCameras();
            startPreview();
            preTS = curTS;
        }
        return mCameraId;
    }

    @Override
    public void focus(int x, int y) {
        focusOnTouch(x, y);
    }

    @Override
    public void setFilter(VHImageFilter filter) {
        // A null filter is replaced with a plain VHImageFilter, so the renderer always gets a
        // filter.
        if (filter == null) {
            filter = new VHImageFilter();
        }
        mRenderer.setFilter(filter);
    }

    @Override
    public void setBeautyLevel(int level) {
        // Beauty level only applies while the current filter is a VHBeautyFilter; otherwise the
        // call does nothing.
        if (mRenderer.getFilter() instanceof VHBeautyFilter) {
            VHBeautyFilter filter = (VHBeautyFilter) mRenderer.getFilter();
            filter.setBeautyLevel(level);
        }
    }

    @Override
    public void setZoom(int level) {
        if (mCamera.getParameters().isZoomSupported()) {
            L.i(TAG, "setZoom:" + level);
            Camera.Parameters param = mCamera.getParameters();
            param.setZoom(level);
            mCamera.setParameters(param);
        }

    }

    @Override
    public boolean changeFlash(boolean open) {
        if (open) {
            // Torch is turned on only when the current camera id equals CAMERA_FACING_BACK; for
            // any other id it logs and returns false.
            if (mCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                Camera.Parameters parameters = mCamera.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                mCamera.setParameters(parameters);
                return true;
            } else {
                L.w(TAG, "前置摄像头，无闪光灯！");
                return false;
            }
        } else {
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(parameters);
            // The return value reports whether the torch is now on, so turning it off always
            // returns false.
            return false;
        }
    }



    @Override
    public void setCameraDrawMode(final int mode) {
        // Retries the parent lookup, and returns without effect while the view is still not
        // attached.
        if (mParentViewGroup == null){
            mParentViewGroup = (ViewGroup) getParent();
        }
        if (mParentViewGroup == null){
            return;
        }

        // Posting to the parent defers the sizing until after layout, so getMeasuredWidth and
        // getMeasuredHeight hold real values.
        mParentViewGroup.post(new Runnable() {
            @Override
            public void run() {
                int pWidth = mParentViewGroup.getMeasuredWidth();
                int pHeight = mParentViewGroup.getMeasuredHeight();
                mDrawMode = mode;
                int sWidth = 0;
                int sHeight = 0;
                // In landscape the preview size is used as is; otherwise width and height swap,
                // e.g. a 640x480 preview is sized as 480x640 in portrait.
                if (mActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    sWidth = mPreviewWidth;
                    sHeight = mPreviewHeight;
                } else {
                    sWidth = mPreviewHeight;
                    sHeight = mPreviewWidth;
                }

                CGRect rect;
                // ASPECTFIT fits and ASPECTFILL fills through CGRectUtil; any other mode stretches the
                // view to the whole parent.
                if (mode == VHLivePushFormat.DRAW_MODE_ASPECTFIT) {
                    rect = CGRectUtil.adjustFitScreenFrame(new CGRect(0, 0, sWidth, sHeight),
                            new CGRect(0, 0, pWidth, pHeight));
                } else if (mode == VHLivePushFormat.DRAW_MODE_ASPECTFILL) {
                    rect = CGRectUtil.adjustFullScreenFrame(new CGRect(0, 0, sWidth, sHeight),
                            new CGRect(0, 0, pWidth, pHeight));
                } else {
                    rect = new CGRect(0, 0, pWidth, pHeight);
                }
                ViewGroup.LayoutParams layoutParams = getLayoutParams();
                if (layoutParams instanceof RelativeLayout.LayoutParams) {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) rect.width, (int) rect.height);
                    params.addRule(RelativeLayout.CENTER_IN_PARENT);
                    // The rect offset is applied as equal margins on both sides, so the view stays
                    // centred in its parent.
                    params.setMargins((int) rect.x, (int) rect.y, (int) rect.x, (int) rect.y);
                    setLayoutParams(params);
                } else if (layoutParams instanceof FrameLayout.LayoutParams) {
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) rect.width, (int) rect.height);
                    params.setMargins((int) rect.x, (int) rect.y, (int) rect.x, (int) rect.y);
                    params.gravity = Gravity.CENTER;
                    setLayoutParams(params);
                } else if (layoutParams instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) rect.width, (int) rect.height);
                    params.setMargins((int) rect.x, (int) rect.y, (int) rect.x, (int) rect.y);
                    params.gravity = Gravity.CENTER;
                    setLayoutParams(params);
                }


            }
        });
    }


    private int mCameraId = 0;
    private long preTS = 0;
    /**
     * Set by startPreview; false blocks startCapture and makes onTouchEvent fall back to default
     * handling.
     */
    private boolean mCameraEnable = true;

    private boolean startPreview() {
        // A zero preview size aborts without touching the camera or mCameraEnable.
        if (mPreviewWidth == 0 || mPreviewHeight == 0)  return false;
        mCameraEnable = true;
        Camera.Parameters parameters = null;
        try {
            mCamera = mCameraHelper.openCamera(mCameraId);
            parameters = mCamera.getParameters();
            parameters.setPreviewSize(mPreviewWidth, mPreviewHeight);
            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while opening or reading parameters marks the camera unusable, and the
            // method returns false at the next check.
            mCameraEnable = false;
        }
        if (!mCameraEnable) return false;
        List<String> supportFocusModes = parameters.getSupportedFocusModes();
        L.d(TAG, "supportFocusModes --> " + supportFocusModes);
        if (supportFocusModes != null) {
            // Continuous video focus is used only when listed; otherwise the camera keeps its
            // default mode and only a warning is logged.
            if (supportFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            } else {
                L.w(TAG, "不支持视频连续自动对焦！");
            }
        }

        try {
            mCamera.setParameters(parameters);
        } catch (RuntimeException run) {
            L.e(TAG, "Camera parameters is failed");
            // A rejected parameter set disables the camera, which also blocks startCapture and
            // gesture handling.
            mCameraEnable = false;
            return false;
        }catch (Exception e) {
            e.printStackTrace();
        }
        int orientation = mCameraHelper.getCameraDisplayOrientation(mActivity, mCameraId);
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        mCameraHelper.getCameraInfo(mCameraId, cameraInfo);
        boolean flipHorizontal = (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
        boolean flipVertical = (mActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // A front camera in landscape replaces the computed display orientation with a fixed 180
        // degrees.
        if (flipVertical && flipHorizontal) {
            orientation = 180;
        }
        L.d(TAG, "cameraid: " + mCameraId + " flipHorizontal: " + flipHorizontal + " flipVertical: " + flipVertical + " orientation: " + orientation);
        // Preview frames arrive continuously, so rendering switches from on-demand to continuous
        // before the renderer takes the camera.
        setRenderMode(RENDERMODE_CONTINUOUSLY);
        mRenderer.startPreview(mCamera, orientation, flipHorizontal, flipVertical);
        return mCameraEnable;
    }

    private void releaseCamera() {
        if (mCamera != null) {
            // Callbacks are cleared before stopping and releasing, and mCamera is set to null so
            // focusOnRect skips a released camera.
            mCamera.setPreviewCallbackWithBuffer(null);
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    private boolean mGestureEnable = true;
    private GestureDetector mGestureDetector = null;
    private ScaleGestureDetector mScaleGestureDetector = null;


    @Override
    public void setGestureEnable(boolean enable) {
        mGestureEnable = enable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Gestures are handled only while enabled and while the camera opened; one pointer goes to
        // tap handling, more pointers to pinch zoom.
        if (mGestureEnable && mCameraEnable){
            if (event.getPointerCount() == 1){
                return  mGestureDetector.onTouchEvent(event);
            }else {
                return  mScaleGestureDetector.onTouchEvent(event);
            }
        }else {
            return  super.onTouchEvent(event);
        }
    }

    /**
     * Span at the last scale event and the zoom level being stepped; both are reset to 0 when a
     * pinch ends.
     */
    float span = 0;
    int zoom = 0;
    class VHScaleGestureDetector implements ScaleGestureDetector.OnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float currentSpan = detector.getCurrentSpan();
            // Each scale event moves zoom by one step in the direction of the span change, kept
            // between 0 and the camera's maximum zoom.
            if (currentSpan - span > 0) {
                zoom++;
                if (zoom > mCamera.getParameters().getMaxZoom()) {
                    zoom = mCamera.getParameters().getMaxZoom();
                }
            } else {
                zoom--;
                if (zoom < 0) {
                    zoom = 0;
                }
            }
            setZoom(zoom);
            span = currentSpan;
            return false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            span = detector.getCurrentSpan();
            // Starts stepping from the camera's current zoom, so a new pinch continues from the
            // present level.
            zoom = mCamera.getParameters().getZoom();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            span = 0;
            zoom = 0;
        }
    }


    class VHGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown lets the detector go on to report onSingleTapUp.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            L.i(TAG, "onSingleTapUp:X=" + e.getX() + ",Y=" + e.getY());
            focus((int) e.getX(), (int) e.getY());
            return false;
        }
    }

    private void focusOnTouch(int x, int y) {
        // A 200-pixel square around the touch is mapped from view pixels to the camera's
        // -1000..1000 area space, e.g. a tap at (540,960) on a 1080x1920 view gives
        // left=440*2000/1080-1000=-186 and right=640*2000/1080-1000=185.
        Rect rect = new Rect(x - 100, y - 100, x + 100, y + 100);
        int left = rect.left * 2000 / getWidth() - 1000;
        int top = rect.top * 2000 / getHeight() - 1000;
        int right = rect.right * 2000 / getWidth() - 1000;
        int bottom = rect.bottom * 2000 / getHeight() - 1000;
        // Only the edges that can go past the limits are clamped: a tap at x=10 on a 1080-wide
        // view gives left=-90*2000/1080-1000=-1166, which becomes -1000.
        left = left < -1000 ? -1000 : left;
        top = top < -1000 ? -1000 : top;
        right = right > 1000 ? 1000 : right;
        bottom = bottom > 1000 ? 1000 : bottom;
        focusOnRect(new Rect(left, top, right, bottom));
    }

    protected void focusOnRect(Rect rect) {
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            L.d(TAG, "parameters.getMaxNumFocusAreas() : " + parameters.getMaxNumFocusAreas());
            // The focus area, with weight 1000, is set only when the camera supports at least one
            // area; otherwise the parameters are reapplied unchanged.
            if (parameters.getMaxNumFocusAreas() > 0) {
                List<Camera.Area> focusAreas = new ArrayList<>();
                focusAreas.add(new Camera.Area(rect, 1000));
                parameters.setFocusAreas(focusAreas);
            }
            // Any running autofocus is cancelled before the new parameters are applied.
            mCamera.cancelAutoFocus();
            mCamera.setParameters(parameters);
        }
    }

}
