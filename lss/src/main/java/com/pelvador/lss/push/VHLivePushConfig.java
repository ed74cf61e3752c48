/*
 * Holds the settings for a live push (audio, video, timeout, reconnects, encoding and protocol) as
 * public fields with defaults. The constructor sets the video size from a push mode, and callers
 * may change any field afterwards. toString turns the settings into a JSON string, with width and
 * height swapped for portrait.
 */
package com.pelvador.lss.push;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public class VHLivePushConfig {
	
	private final static int platform = 5;
	
	/**
	 * Read once, when the class loads, and sent as the device type.
	 */
	private final static String device_type = Build.MODEL;

	//音频采样率
	public int audioSampleRate = 16000;
	//音频格式
	public int audioFormat = 2;
	//音频通道数
	public int audioChannelNum = 1;
	//音频码率
	public int audioBitrate = 16000;
	//音频源
	public int audioSource = 1;
	//视频宽
	public int videoWidth = 640;
	//视频高
	public int videoHeight = 480;
	//视频帧率
	public int videoFrameRate = 15;
	//视频码率
	public int videoBitrate = 400000;
	//屏幕方向
	public int screenOri = VHLivePushFormat.SCREEN_ORI_LANDSPACE;
	//直播连接超时时间
	public int pushTimeout = 5000;
	//直播推流重连次数
	public int pushReconnectTimes = 5;
	//编码类型
	public int encodeType = VHLivePushFormat.ENCODE_TYPE_SOFT;
	//推流分辨率配置
	public int pushMode = VHLivePushFormat.PUSH_MODE_HD;
	//推流编码输入格式
	public int encodeColorFormat = VHLivePushFormat.ENCODE_COLOR_FORMAT_YUV420SP_NV21;
	//推流方式
	public int streamMode = VHLivePushFormat.STREAM_MODE_RTMP;
	
	/**
	 * PUSH_MODE_SD matches no case in config(), so the field defaults of 640x480 stay.
	 */
	public VHLivePushConfig(){
		config(VHLivePushFormat.PUSH_MODE_SD);
	}
	
	public VHLivePushConfig(int pushMode){
		// Only the video size changes: the pushMode field keeps its default of PUSH_MODE_HD
		// whatever value is passed.
		config(pushMode);
	}
	
	private void config(int pushMode){
		// HD gives 640x480, the same as the defaults, XHD gives 960x540 and XXHD 1280x720; any
		// other value leaves the size unchanged.
		switch(pushMode){
			case VHLivePushFormat.PUSH_MODE_HD:
				this.videoWidth = 640;
				this.videoHeight = 480;
				break;
			case VHLivePushFormat.PUSH_MODE_XHD:
				this.videoWidth = 960;
				this.videoHeight = 540;
				break;
			case VHLivePushFormat.PUSH_MODE_XXHD:
				this.videoWidth = 1280;
				this.videoHeight = 720;
				break;
		}
	}
	@Override
	public String toString() {
		JSONObject obj = new JSONObject();
		try {
			// Portrait swaps the two values; for example, 1280x720 in portrait is sent as width
			// 720 and height 1280.
			if(this.screenOri==VHLivePushFormat.SCREEN_ORI_LANDSPACE){
				obj.put("width", this.videoWidth);
				obj.put("height", this.videoHeight);
			}else{
				obj.put("width", this.videoHeight);
				obj.put("height", this.videoWidth);
			}
			obj.put("frame_rate", this.videoFrameRate);
			obj.put("bit_rate",this.videoBitrate);
			obj.put("sample_rate", this.audioSampleRate);
			obj.put("ch_num",this.audioChannelNum);
			obj.put("audio_bitrate", this.audioBitrate);
			obj.put("publish_timeout",this.pushTimeout);
			obj.put("publish_reconnect_times",this.pushReconnectTimes);
			obj.put("live_publish_model", this.pushMode);
			obj.put("encode_pix_fmt", this.encodeColorFormat);
			obj.put("encode_type", this.encodeType);
			obj.put("platform", platform);
			obj.put("device_type", device_type);
			obj.put("device_identifier","");
			obj.put("live_format",this.streamMode);
			obj.put("src_sample_fmt", 0x01);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj.toString();
	}
}
