/*
 * Adds camera controls to the capture contract: picking or switching a camera, focus at a point,
 * zoom, flash, filters, beauty level, gestures and draw mode.
 */
package com.pelvador.lss.push;

import com.pelvador.lss.push.renderer.filter.VHImageFilter;

public interface IVHVideoCapture extends IVHCapture{
	
	public int changeCamera(int cameraId);
	
	public int switchCamera();
	
	public void focus(int x,int y);
	
	public void setFilter(VHImageFilter filter);
	
	/**
	 * 设置美颜等级
	 * @param level
	 */
	public void setBeautyLevel(int level);
	
	public void setZoom(int zoom);
	
	public boolean changeFlash(boolean enabled);
	
	public void setGestureEnable(boolean enable);
	
	public void setCameraDrawMode(int drawMode);

}
