/*
 * Shows YUV video frames in an OpenGL ES 2.0 view by passing each frame to a VHYUVRenderer. The
 * view redraws only when asked, so play and setDrawMode each request one render.
 */
package com.pelvador.lss.play.impl;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.pelvador.lss.play.IVHVideoPlayer;

public class VHVideoPlayerView extends GLSurfaceView implements IVHVideoPlayer {

	private VHYUVRenderer mRenderer;
	boolean mReady = false;
	
	public VHVideoPlayerView(Context context) {
		super(context);
		init();
	}
	
	public VHVideoPlayerView(Context context,AttributeSet attrs){
		super(context, attrs);
		init();
	}
	
	void init(){
		mRenderer = new VHYUVRenderer();
		setEGLContextClientVersion(2);
		// 8 bits each for red, green, blue and alpha, a 16-bit depth buffer and no stencil,
		// matching the RGBA_8888 surface format.
		setEGLConfigChooser(8,8,8,8,16,0);
        getHolder().setFormat(PixelFormat.RGBA_8888);
		setRenderer(mRenderer);
		setRenderMode(RENDERMODE_WHEN_DIRTY);
		requestRender();
	}
	
	@Override
	public void setDrawMode(int drawMode){
		mRenderer.setDrawMode(drawMode);
		requestRender();
	}
	
	@Override
	public boolean init(int width, int height) {
		mReady = false;
		// Readiness is whatever the renderer's setup for this frame size reports.
		mReady = mRenderer.setUpRender(width, height);
		return mReady;
	}

	@Override
	public void play(byte[] data) {
		try{
			// A frame that arrives while the renderer is waiting is dropped, not queued.
			if(!mRenderer.isWaitting()){
				mRenderer.setYUVDataAll(data);
				requestRender();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public boolean isReady() {
		return mReady;
	}

	@Override
	public void release() {
		mRenderer = null;
	}

}
