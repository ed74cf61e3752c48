/*
 * Wraps one GL program that draws an external texture over the whole viewport: a shared vertex
 * shader applies the MVP and texture matrices, and a fragment shader, by default a plain copy,
 * samples the texture. init builds the program on the current GL context and caches its locations.
 * draw binds the texture, sets the matrices, calls onDraw for a subclass's uniforms and draws the
 * quad. release deletes the program, so init must run again before the next draw.
 */
package com.pelvador.lss.push.renderer.filter;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.pelvador.framework.logger.L;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the camera's texture as it is. Its methods run on the GL thread.
 */
public class VHImageFilter {

	private static final String TAG = "VHImageFilter";

	private static final String VERTEX_SHADER =
			"uniform mat4 uMVPMatrix;\n" +
			"uniform mat4 uTexMatrix;\n" +
			"attribute vec4 aPosition;\n" +
			"attribute vec4 aTextureCoord;\n" +
			"varying vec2 vTextureCoord;\n" +
			"void main() {\n" +
			"    gl_Position = uMVPMatrix * aPosition;\n" +
			"    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
			"}\n";

	private static final String FRAGMENT_SHADER =
			"#extension GL_OES_EGL_image_external : require\n" +
			"precision mediump float;\n" +
			"varying vec2 vTextureCoord;\n" +
			"uniform samplerExternalOES sTexture;\n" +
			"void main() {\n" +
			"    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
			"}\n";

	/** A quad over the whole viewport, drawn as a triangle strip. */
	public static final FloatBuffer VERTICES = floats(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f);
	/**
	 * Pairs with VERTICES point by point, so (-1,-1) takes (0,0) and (1,1) takes (1,1) before
	 * uTexMatrix transforms them.
	 */
	public static final FloatBuffer TEXTURE_COORDS = floats(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f);

	private final String mFragmentShader;
	/**
	 * Protected so a subclass can look up its own uniforms after super.init(); it is 0 once
	 * released.
	 */
	protected int mProgram;
	private int mMVPMatrixLoc;
	private int mTexMatrixLoc;
	private int mPositionLoc;
	private int mTextureCoordLoc;

	public VHImageFilter() {
		this(FRAGMENT_SHADER);
	}

	protected VHImageFilter(String fragmentShader) {
		mFragmentShader = fragmentShader;
	}

	public void init() {
		mProgram = createProgram(VERTEX_SHADER, mFragmentShader);
		mMVPMatrixLoc = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
		mTexMatrixLoc = GLES20.glGetUniformLocation(mProgram, "uTexMatrix");
		mPositionLoc = GLES20.glGetAttribLocation(mProgram, "aPosition");
		mTextureCoordLoc = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
	}

	public void draw(int textureId, float[] mvpMatrix, float[] texMatrix) {
		GLES20.glUseProgram(mProgram);
		// sTexture is never set and keeps its default of unit 0, so the texture bound here on unit
		// 0 is what the fragment shader samples.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
		GLES20.glUniformMatrix4fv(mMVPMatrixLoc, 1, false, mvpMatrix, 0);
		GLES20.glUniformMatrix4fv(mTexMatrixLoc, 1, false, texMatrix, 0);
		// Runs while this program is in use, so a subclass's glUniform calls land on it.
		onDraw();
		GLES20.glEnableVertexAttribArray(mPositionLoc);
		// Two floats per vertex, tightly packed with a stride of 0.
		GLES20.glVertexAttribPointer(mPositionLoc, 2, GLES20.GL_FLOAT, false, 0, VERTICES);
		GLES20.glEnableVertexAttribArray(mTextureCoordLoc);
		GLES20.glVertexAttribPointer(mTextureCoordLoc, 2, GLES20.GL_FLOAT, false, 0, TEXTURE_COORDS);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		GLES20.glDisableVertexAttribArray(mPositionLoc);
		GLES20.glDisableVertexAttribArray(mTextureCoordLoc);
	}

	/**
	 * Sets a subclass's own uniforms while its program is in use.
	 */
	protected void onDraw() {
	}

	public void release() {
		GLES20.glDeleteProgram(mProgram);
		// With the id zeroed, a second release deletes program 0, which GL ignores.
		mProgram = 0;
	}

	public static int createProgram(String vertexShader, String fragmentShader) {
		int program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, vertexShader));
		GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader));
		GLES20.glLinkProgram(program);
		int[] linked = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
		// A failed link is only logged, and the id is returned either way.
		if (linked[0] != GLES20.GL_TRUE) {
			L.e(TAG, "link failed: " + GLES20.glGetProgramInfoLog(program));
		}
		return program;
	}

	private static int loadShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] compiled = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
		if (compiled[0] == 0) {
			L.e(TAG, "compile failed: " + GLES20.glGetShaderInfoLog(shader));
		}
		return shader;
	}

	private static FloatBuffer floats(float... values) {
		// Direct and in native order, since GL reads the memory itself; 4 bytes per float, and
		// position(0) rewinds after put so reading starts at the first value.
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values).position(0);
		return buffer;
	}
}
