/*
 * Frames must follow setUpRender, which fixes the plane sizes; until then frames are dropped and
 * each draw only clears to black. setYUVDataAll copies a frame into three direct buffers, and
 * onDrawFrame uploads those buffers as luminance textures and draws one quad. Both methods are
 * synchronized on the renderer, so a draw never reads a half-copied frame. mWaiting is raised by
 * each copy and lowered by setUpRender and by each draw.
 */
package com.pelvador.lss.play.impl;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.pelvador.lss.play.IVHVideoPlayer;
import com.pelvador.lss.push.renderer.filter.VHImageFilter;
import com.pelvador.lss.util.CGRectUtil;
import com.pelvador.lss.util.CGRectUtil.CGRect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws I420 frames: the Y, U and V planes go into three textures that a shader turns into RGB.
 */
public class VHYUVRenderer implements GLSurfaceView.Renderer {

	private static final String VERTEX_SHADER =
			"attribute vec4 aPosition;\n" +
			"attribute vec2 aTextureCoord;\n" +
			"varying vec2 vTextureCoord;\n" +
			"void main() {\n" +
			"    gl_Position = aPosition;\n" +
			"    vTextureCoord = aTextureCoord;\n" +
			"}\n";

	private static final String FRAGMENT_SHADER =
			"precision mediump float;\n" +
			"varying vec2 vTextureCoord;\n" +
			"uniform sampler2D sY;\n" +
			"uniform sampler2D sU;\n" +
			"uniform sampler2D sV;\n" +
			"void main() {\n" +
			"    float y = texture2D(sY, vTextureCoord).r;\n" +
			"    float u = texture2D(sU, vTextureCoord).r - 0.5;\n" +
			"    float v = texture2D(sV, vTextureCoord).r - 0.5;\n" +
			"    gl_FragColor = vec4(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u, 1.0);\n" +
			"}\n";

	/** The quad's texture coordinates, top row first, since frames are stored top row first. */
	private static final float[] TEXTURE_COORDS = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

	private int mVideoWidth;
	private int mVideoHeight;
	private ByteBuffer mY;
	private ByteBuffer mU;
	private ByteBuffer mV;
	/** A frame has been set and is not drawn yet. */
	private volatile boolean mWaiting = false;
	/**
	 * Written from any thread and read on each draw; volatile makes a new mode show on the next
	 * frame.
	 */
	private volatile int mDrawMode = IVHVideoPlayer.DRAW_MODE_NONE;
	private int mSurfaceWidth;
	private int mSurfaceHeight;
	private int mProgram;
	private final int[] mTextures = new int[3];
	private final ByteBuffer mTextureCoords = ByteBuffer.allocateDirect(TEXTURE_COORDS.length * 4)
			.order(ByteOrder.nativeOrder());

	public VHYUVRenderer() {
		// The float view shares the byte buffer's memory, and the byte buffer's own position stays
		// 0, so the draw reads from the first coordinate.
		mTextureCoords.asFloatBuffer().put(TEXTURE_COORDS);
	}

	/**
	 * Makes the planes for frames of this size; false for a zero size.
	 */
	public synchronized boolean setUpRender(int width, int height) {
		if (width == 0 || height == 0) {
			return false;
		}
		mVideoWidth = width;
		mVideoHeight = height;
		mY = ByteBuffer.allocateDirect(width * height);
		// Each chroma plane is a quarter of the luma plane, so 640x360 gives 230400 bytes for Y
		// and 57600 each for U and V.
		mU = ByteBuffer.allocateDirect(width * height / 4);
		mV = ByteBuffer.allocateDirect(width * height / 4);
		mWaiting = false;
		return true;
	}

	/**
	 * Takes one I420 frame of the set-up size; before setUpRender frames are dropped.
	 */
	public synchronized void setYUVDataAll(byte[] data) {
		if (mY == null) {
			return;
		}
		int ySize = mY.capacity();
		int uvSize = mU.capacity();
		mY.clear();
		// data must hold Y, then U, then V, at least 1.5 times width times height bytes;
		// position(0) rewinds each plane so glTexImage2D reads it from its start.
		mY.put(data, 0, ySize).position(0);
		mU.clear();
		mU.put(data, ySize, uvSize).position(0);
		mV.clear();
		mV.put(data, ySize + uvSize, uvSize).position(0);
		mWaiting = true;
	}

	public boolean isWaitting() {
		return mWaiting;
	}

	/**
	 * @param mode one of IVHVideoPlayer's DRAW_MODE_ values
	 */
	public void setDrawMode(int mode) {
		mDrawMode = mode;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		mProgram = VHImageFilter.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
		GLES20.glGenTextures(3, mTextures, 0);
		for (int texture : mTextures) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		}
		// Rows are packed tightly, so a width not divisible by 4, such as a 181-pixel chroma row,
		// would be misread under the default alignment of 4.
		GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		mSurfaceWidth = width;
		mSurfaceHeight = height;
	}

	@Override
	public synchronized void onDrawFrame(GL10 gl) {
		GLES20.glClearColor(0f, 0f, 0f, 1f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		if (mY == null) {
			return;
		}
		CGRect video = new CGRect(0, 0, mVideoWidth, mVideoHeight);
		CGRect surface = new CGRect(0, 0, mSurfaceWidth, mSurfaceHeight);
		CGRect rect;
		// Any mode other than the two aspect modes, DRAW_MODE_NONE included, stretches the video
		// over the whole surface.
		if (mDrawMode == IVHVideoPlayer.DRAW_MODE_ASPECTFIT) {
			rect = CGRectUtil.adjustFitScreenFrame(video, surface);
		} else if (mDrawMode == IVHVideoPlayer.DRAW_MODE_ASPECTFILL) {
			rect = CGRectUtil.adjustFullScreenFrame(video, surface);
		} else {
			rect = surface;
		}
		// The casts drop fractions of the fitted rectangle.
		GLES20.glViewport((int) rect.x, (int) rect.y, (int) rect.width, (int) rect.height);
		GLES20.glUseProgram(mProgram);
		ByteBuffer[] planes = {mY, mU, mV};
		String[] samplers = {"sY", "sU", "sV"};
		for (int i = 0; i < 3; i++) {
			int width = i == 0 ? mVideoWidth : mVideoWidth / 2;
			// Chroma planes are half size each way, matching the quarter-size buffers from
			// setUpRender.
			int height = i == 0 ? mVideoHeight : mVideoHeight / 2;
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[i]);
			// All three planes are uploaded on every draw, even when no new frame has arrived
			// since the last one.
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
					GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, planes[i]);
			// Sampler i reads texture unit i, the unit just made active.
			GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, samplers[i]), i);
		}
		// Cleared once the planes are in textures, so a frame set after this point shows on the
		// next draw.
		mWaiting = false;
		int position = GLES20.glGetAttribLocation(mProgram, "aPosition");
		int textureCoord = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
		GLES20.glEnableVertexAttribArray(position);
		GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, VHImageFilter.VERTICES);
		GLES20.glEnableVertexAttribArray(textureCoord);
		GLES20.glVertexAttribPointer(textureCoord, 2, GLES20.GL_FLOAT, false, 0, mTextureCoords);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}
}
