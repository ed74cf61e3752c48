package com.pelvador.lss.push.renderer;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.pelvador.lss.push.listener.OnDataReceivedListener;
import com.pelvador.lss.push.renderer.filter.VHImageFilter;

import java.io.IOException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the camera's preview through a filter, and while pushing hands each camera frame, turned
 * upright, to the data listener.
 */
public class VHFilterRenderer implements GLSurfaceView.Renderer, Camera.PreviewCallback {

	private volatile VHImageFilter mFilter;
	/** The filter whose program is built on the current GL context. */
	private VHImageFilter mDrawnFilter;
	private SurfaceTexture mSurfaceTexture;
	private int mTextureId;
	private Camera mCamera;
	private int mOrientation;
	private int mWidth;
	private int mHeight;
	private byte[] mFrame;
	private final float[] mMVPMatrix = new float[16];
	private final float[] mTexMatrix = new float[16];
	private volatile boolean mPushing = false;
	private volatile OnDataReceivedListener mListener;

	/**
	 * @param filter null draws through a plain VHImageFilter
	 */
	public VHFilterRenderer(VHImageFilter filter) {
		mFilter = filter == null ? new VHImageFilter() : filter;
		Matrix.setIdentityM(mMVPMatrix, 0);
	}

	public void setFilter(VHImageFilter filter) {
		mFilter = filter;
	}

	public VHImageFilter getFilter() {
		return mFilter;
	}

	public void setOnDataReceivedListener(OnDataReceivedListener listener) {
		mListener = listener;
	}

	public void startPush() {
		mPushing = true;
	}

	public void stopPush() {
		mPushing = false;
	}

	/**
	 * Shows the camera's preview turned clockwise by orientation and mirrored as asked; its frames
	 * come to onPreviewFrame in two buffers.
	 */
	public synchronized void startPreview(Camera camera, int orientation, boolean flipHorizontal, boolean flipVertical) {
		mCamera = camera;
		// The pushed frames are turned upright and not mirrored: a front camera's angle is
		// mirror-compensated, and under a landscape request its preview shows the frame as it comes.
		mOrientation = !flipHorizontal ? orientation : flipVertical ? 0 : (360 - orientation) % 360;
		Camera.Size size = camera.getParameters().getPreviewSize();
		mWidth = size.width;
		mHeight = size.height;
		mFrame = new byte[mWidth * mHeight * 3 / 2];
		camera.addCallbackBuffer(new byte[mFrame.length]);
		camera.addCallbackBuffer(new byte[mFrame.length]);
		camera.setPreviewCallbackWithBuffer(this);
		Matrix.setRotateM(mMVPMatrix, 0, -orientation, 0f, 0f, 1f);
		Matrix.scaleM(mMVPMatrix, 0, flipHorizontal ? -1f : 1f, flipVertical ? -1f : 1f, 1f);
		if (mSurfaceTexture != null) {
			attachCamera();
		}
	}

	private void attachCamera() {
		try {
			mCamera.setPreviewTexture(mSurfaceTexture);
			mCamera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		OnDataReceivedListener listener = mListener;
		if (mPushing && listener != null) {
			rotate(data, mFrame, mWidth, mHeight, mOrientation);
			listener.onData(mFrame);
		}
		camera.addCallbackBuffer(data);
	}

	@Override
	public synchronized void onSurfaceCreated(GL10 gl, EGLConfig config) {
		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		mTextureId = textures[0];
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		mSurfaceTexture = new SurfaceTexture(mTextureId);
		mDrawnFilter = null;
		if (mCamera != null) {
			attachCamera();
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
	}

	@Override
	public synchronized void onDrawFrame(GL10 gl) {
		GLES20.glClearColor(0f, 0f, 0f, 1f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		VHImageFilter filter = mFilter;
		if (filter != mDrawnFilter) {
			if (mDrawnFilter != null) {
				mDrawnFilter.release();
			}
			filter.init();
			mDrawnFilter = filter;
		}
		mSurfaceTexture.updateTexImage();
		mSurfaceTexture.getTransformMatrix(mTexMatrix);
		filter.draw(mTextureId, mMVPMatrix, mTexMatrix);
	}

	/**
	 * Turns an NV21 frame clockwise by 0, 90, 180 or 270 degrees: the luma pixel by pixel, then the
	 * V and U pairs over the half-size chroma plane.
	 */
	private static void rotate(byte[] src, byte[] dst, int width, int height, int degrees) {
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				dst[turned(x, y, width, height, degrees)] = src[y * width + x];
			}
		}
		int ySize = width * height;
		for (int y = 0; y < height / 2; y++) {
			for (int x = 0; x < width / 2; x++) {
				int to = ySize + 2 * turned(x, y, width / 2, height / 2, degrees);
				int from = ySize + 2 * (y * (width / 2) + x);
				dst[to] = src[from];
				dst[to + 1] = src[from + 1];
			}
		}
	}

	/** Where pixel (x, y) of a width x height picture lands once turned. */
	private static int turned(int x, int y, int width, int height, int degrees) {
		switch (degrees) {
			case 90:
				return x * height + height - 1 - y;
			case 180:
				return (height - 1 - y) * width + width - 1 - x;
			case 270:
				return (width - 1 - x) * height + y;
			default:
				return y * width + x;
		}
	}
}
