/*
 * Groups the integer constants used by the push settings and players: draw modes, push
 * resolutions, encoder type, screen orientation, stream content type, encoder color formats and
 * stream protocol.
 */
package com.pelvador.lss.push;

public class VHLivePushFormat {
	
	/****渲染模式*/
	public static final int DRAW_MODE_NONE = 0;
	public static final int DRAW_MODE_ASPECTFIT = 1;
	public static final int DRAW_MODE_ASPECTFILL = 2;
	
	/****推流分辨率**/
	public static final int PUSH_MODE_SD = 0;
	/**
	 * VHLivePushConfig maps HD, XHD and XXHD to 640x480, 960x540 and 1280x720, while SD has no
	 * mapping and keeps the field defaults.
	 */
	public static final int PUSH_MODE_HD = 1;
	public static final int PUSH_MODE_XHD = 2;
	public static final int PUSH_MODE_XXHD = 3;
	
	/***编码类型，硬编码或软编码 */
	public static final int ENCODE_TYPE_SOFT = 0;
	public static final int ENCODE_TYPE_HARD = 1;
	public static final int ENCODE_TYPE_AUTO = 2;
	
	/** 屏幕方向*/
	public static final int SCREEN_ORI_LANDSPACE = 0;
	/**
	 * In portrait, VHLivePushConfig.toString swaps the reported width and height.
	 */
	public static final int SCREEN_ORI_PORTRAIT = 1;
	
	/** 音视频流**/
	public static final int STREAM_TYPE_NONE = 0;
	public static final int STREAM_TYPE_AV = 1;
	public static final int STREAM_TYPE_V = 2;
	public static final int STREAM_TYPE_A = 3;
	
	/**推流视频编码格式**/
	public static final int ENCODE_COLOR_FORMAT_YUV420SP_NV21 = 0;
	public static final int ENCODE_COLOR_FORMAT_YUV420SP_NV12 = 1;
	public static final int ENCODE_COLOR_FORMAT_YUV420P_YV21 = 2;
	public static final int ENCODE_COLOR_FORMAT_YUV420P_YV12 = 3;
	
	/**推流方式**/
	public static final int STREAM_MODE_NONE = 0;
	/**
	 * RTMP is the default streamMode in VHLivePushConfig.
	 */
	public static final int STREAM_MODE_RTMP = 1;
	public static final int STREAM_MODE_FLV = 2;
}
