/*
 * Turns the screen into NV21 frames for one listener. While started, a MediaProjection mirrors the
 * screen onto a virtual display whose surface belongs to an ImageReader, and each RGBA image that
 * reaches the reader on a private HandlerThread is converted into one reused buffer and handed on.
 * startCapture builds the thread, reader and display, stopCapture tears them down, and
 * releaseCapture ends the object for good. startCapture, stopCapture and frame delivery are
 * synchronized on the instance, so a stop cannot close the reader while a frame is being read.
 * setEnable swaps real pixels for black frames without stopping anything.
 */
package com.pelvador.push;

import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;

import com.pelvador.framework.logger.L;
import com.pelvador.lss.push.IVHCapture;
import com.pelvador.lss.push.IVHLivePusher;
import com.pelvador.lss.push.VHLivePushConfig;
import com.pelvador.lss.push.VHLivePushFormat;
import com.pelvador.lss.push.listener.OnDataReceivedListener;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Captures the screen: the projection mirrors it on a virtual display of the pushed size, whose
 * images become NV21 frames for the listener. Lifecycle and results are those of VHAudioCapture.
 */
public class VHScreenCapture implements IVHCapture {

    private static final String TAG = "VHScreenCapture";

    private final MediaProjection mProjection;
    private int mWidth;
    private int mHeight;
    /**
     * One NV21 buffer of width*height*3/2 bytes is reused for every frame, so a listener that
     * keeps the array sees it overwritten by the next delivery.
     */
    private byte[] mFrame;
    /**
     * Defaults to true, so frames carry the screen until setEnable(false) is called.
     */
    private boolean mEnable = true;
    private IVHLivePusher.Status mStatus = IVHLivePusher.Status.IDEL;
    private OnDataReceivedListener mListener;
    private HandlerThread mThread;
    private ImageReader mImageReader;
    private VirtualDisplay mVirtualDisplay;

    public VHScreenCapture(VHLivePushConfig config, MediaProjection projection) {
        mProjection = projection;
        // A projection takes no display before a callback is registered; when it stops, so does
        // the capture.
        mProjection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                stopCapture();
            }
        }, null);
        init(config);
    }

    @Override
    public void init(VHLivePushConfig config) {
        // Only an IDEL capture takes a new size; once started, stopped or released, it keeps its
        // first size. Repeat calls while IDEL, such as the constructor's followed by LivePusher's,
        // recompute the same values.
        if (mStatus != IVHLivePusher.Status.IDEL) {
            return;
        }
        // The size that VHLivePushConfig.toString sends: a portrait screenOri swaps the two.
        mWidth = config.screenOri == VHLivePushFormat.SCREEN_ORI_LANDSPACE ? config.videoWidth : config.videoHeight;
        mHeight = config.screenOri == VHLivePushFormat.SCREEN_ORI_LANDSPACE ? config.videoHeight : config.videoWidth;
        // For a 640x480 size this is 307200 luma bytes plus 153600 bytes for the interleaved VU
        // half, 460800 in all.
        mFrame = new byte[mWidth * mHeight * 3 / 2];
    }

    @Override
    public synchronized int startCapture() {
        switch (mStatus) {
            case IDEL:
            case STOPED:
                // A new thread and reader are made on each start, because stopCapture quits and
                // closes them and neither can be reused afterwards.
                mThread = new HandlerThread(TAG);
                mThread.start();
                // The reader holds at most two images. deliver closes each one before the listener
                // runs, which frees its slot for the next frame.
                mImageReader = ImageReader.newInstance(mWidth, mHeight, PixelFormat.RGBA_8888, 2);
                mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                    @Override
                    public void onImageAvailable(ImageReader reader) {
                        deliver(reader);
                    }
                }, new Handler(mThread.getLooper()));
                // The display has exactly the pushed size, so every image matches the layout of
                // mFrame.
                mVirtualDisplay = mProjection.createVirtualDisplay(TAG, mWidth, mHeight, DisplayMetrics.DENSITY_DEFAULT,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, mImageReader.getSurface(), null, null);
                // On failure the status stays as it was, so a later startCapture can try again.
                if (mVirtualDisplay == null) {
                    L.e(TAG, "screen capture start failed, the projection made no display");
                    mImageReader.close();
                    mThread.quitSafely();
                    return ERROR_START_FAILED;
                }
                mStatus = IVHLivePusher.Status.STARTED;
                return RESULT_OK;
            case END:
                L.e(TAG, "status error:screenCapture already released");
                return ERROR_STATE;
            // STARTED ends up here and returns RESULT_OK without building a second display.
            default:
        }
        return RESULT_OK;
    }

    private synchronized void deliver(ImageReader reader) {
        // Images that arrive after stopCapture has changed the status are ignored; the lock shared
        // with stopCapture keeps the reader open for the whole read.
        if (mStatus != IVHLivePusher.Status.STARTED) {
            return;
        }
        Image image = reader.acquireNextImage();
        // acquireNextImage returns null when no new image is queued, and nothing is delivered
        // then.
        if (image == null) {
            return;
        }
        int ySize = mWidth * mHeight;
        if (mEnable) {
            Image.Plane plane = image.getPlanes()[0];
            // Only plane 0 is read, because RGBA_8888 packs all four channels into one plane. Its
            // row and pixel strides are used because rows can be longer than width*4 bytes.
            toNV21(plane.getBuffer(), plane.getRowStride(), plane.getPixelStride());
        } else {
            // While disabled, black frames of the same size are delivered.
            Arrays.fill(mFrame, 0, ySize, (byte) 0);
            // A luma of 0 with 128 in every chroma byte is black in NV21.
            Arrays.fill(mFrame, ySize, mFrame.length, (byte) 128);
        }
        image.close();
        if (mListener != null) {
            // The listener is called on the capture thread while this object's lock is held.
            mListener.onData(mFrame);
        }
    }

    /**
     * RGBA pixels to BT.601 luma, and one V and U pair for each 2x2 block.
     */
    private void toNV21(ByteBuffer rgba, int rowStride, int pixelStride) {
        // Chroma is taken from the top-left pixel of each 2x2 block and is not averaged. A white
        // pixel, r=g=b=255, gives luma ((220*255+128)>>8)+16 = 219+16 = 235, and V = U = 128
        // because each chroma row of coefficients sums to 0.
        int ySize = mWidth * mHeight;
        for (int y = 0; y < mHeight; y++) {
            for (int x = 0; x < mWidth; x++) {
                // p is a byte offset, rowStride bytes per row and pixelStride bytes per pixel,
                // with R, G and B in the first three bytes of each pixel.
                int p = y * rowStride + x * pixelStride;
                int r = rgba.get(p) & 0xff;
                int g = rgba.get(p + 1) & 0xff;
                int b = rgba.get(p + 2) & 0xff;
                mFrame[y * mWidth + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    // The VU half has one row for every two pixel rows, each mWidth bytes long,
                    // and an even x puts V at vu and U at vu+1. For 640x480, pixel (2, 2) writes V
                    // at 307200+640+2 = 307842 and U at 307843.
                    int vu = ySize + (y / 2) * mWidth + x;
                    mFrame[vu] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    mFrame[vu + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
    }

    @Override
    public synchronized int stopCapture() {
        // The status changes first, so a deliver waiting on this lock returns at once. A call when
        // not started does nothing and still returns RESULT_OK.
        if (mStatus == IVHLivePusher.Status.STARTED) {
            mStatus = IVHLivePusher.Status.STOPED;
            mVirtualDisplay.release();
            mImageReader.close();
            mThread.quitSafely();
        }
        return RESULT_OK;
    }

    @Override
    public int releaseCapture() {
        // stopCapture runs under the lock and frees the display, reader and thread before END is
        // set.
        stopCapture();
        // END is final: init and startCapture refuse to run after this.
        mStatus = IVHLivePusher.Status.END;
        return RESULT_OK;
    }

    @Override
    public void setOnDataReceivedListener(OnDataReceivedListener listener) {
        mListener = listener;
    }

    @Override
    public boolean setEnable(boolean enable) {
        // Returns the value just stored; the change applies from the next delivered frame.
        mEnable = enable;
        return mEnable;
    }
}
