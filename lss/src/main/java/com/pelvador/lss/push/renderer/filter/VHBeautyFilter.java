package com.pelvador.lss.push.renderer.filter;

import android.opengl.GLES20;

/**
 * Smooths the skin: each pixel is blended with the mean of its neighbours that are close to it in
 * colour, the more the higher the level.
 */
public class VHBeautyFilter extends VHImageFilter {

	private static final String FRAGMENT_SHADER =
			"#extension GL_OES_EGL_image_external : require\n" +
			"precision mediump float;\n" +
			"varying vec2 vTextureCoord;\n" +
			"uniform samplerExternalOES sTexture;\n" +
			"uniform float uStrength;\n" +
			"void main() {\n" +
			"    vec4 centre = texture2D(sTexture, vTextureCoord);\n" +
			"    vec3 sum = centre.rgb;\n" +
			"    float weights = 1.0;\n" +
			"    for (int i = 0; i < 8; i++) {\n" +
			"        float angle = float(i) * 0.785398;\n" +
			"        vec3 near = texture2D(sTexture, vTextureCoord + 0.004 * vec2(cos(angle), sin(angle))).rgb;\n" +
			"        float weight = 1.0 - clamp(distance(near, centre.rgb) * 4.0, 0.0, 1.0);\n" +
			"        sum += near * weight;\n" +
			"        weights += weight;\n" +
			"    }\n" +
			"    gl_FragColor = vec4(mix(centre.rgb, sum / weights, clamp(uStrength, 0.0, 1.0)), centre.a);\n" +
			"}\n";

	/** The level at which the smoothing is full. */
	private static final int MAX_LEVEL = 5;

	private volatile int mBeautyLevel = MAX_LEVEL;
	private int mStrengthLoc;

	public VHBeautyFilter() {
		super(FRAGMENT_SHADER);
	}

	/**
	 * @param level 0 leaves the picture as it is, 5 smooths the most
	 */
	public void setBeautyLevel(int level) {
		mBeautyLevel = level;
	}

	@Override
	public void init() {
		super.init();
		mStrengthLoc = GLES20.glGetUniformLocation(mProgram, "uStrength");
	}

	@Override
	protected void onDraw() {
		GLES20.glUniform1f(mStrengthLoc, mBeautyLevel / (float) MAX_LEVEL);
	}
}
