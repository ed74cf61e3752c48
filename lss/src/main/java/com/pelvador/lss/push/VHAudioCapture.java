/*
 * Records microphone PCM audio on a background thread and passes each buffer to a listener. init
 * sizes both buffers and the AudioRecord to the platform minimum for the configured rate and
 * channels. startCapture starts recording and a RecordTask thread that reads while status is
 * STARTED. The thread passes on the filled buffer, or a zero-filled mute buffer when disabled.
 * stopCapture changes status and joins the thread before stopping the recorder. releaseCapture
 * leaves status at END, after which starting fails.
 */
package com.pelvador.lss.push;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.pelvador.framework.logger.L;
import com.pelvador.lss.push.listener.OnDataReceivedListener;

public class VHAudioCapture implements IVHCapture {

	private static final String TAG = "VHAudioCapture";
	
	private AudioRecord mAudioRecorder = null;
	private int mSampleRate;
	private int mChannelConfig;
	private int mAudioFormat;
	private byte[] mBuffer;
	private byte[] mMuteBuffer;
	private boolean mEnable = true;  
	/**
	 * Volatile so the record thread sees status changes made by the thread that calls stop or
	 * release.
	 */
	private volatile IVHLivePusher.Status mStatus = IVHLivePusher.Status.IDEL;
	private OnDataReceivedListener mListener;
	
	public boolean isEnable() {
		return mEnable;
	}

	@Override
	public void setOnDataReceivedListener(OnDataReceivedListener listener){
		this.mListener = listener;
	}
	
	@Override
	public boolean setEnable(boolean enable) {
		this.mEnable = enable;
		return mEnable;
	}

	@Override
	public void init(VHLivePushConfig config) {
		// init acts only from IDEL, so after a stop or a release it does nothing.
		if(mStatus != IVHLivePusher.Status.IDEL){
			return;
		}
		this.mSampleRate = config.audioSampleRate;
		// A channel count of 1 means mono, and any other value means stereo.
		if(config.audioChannelNum == 1){
			this.mChannelConfig = AudioFormat.CHANNEL_IN_MONO;
		}else{
			this.mChannelConfig = AudioFormat.CHANNEL_IN_STEREO;
		}
		this.mAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
		
		int minBufferSize = AudioRecord.getMinBufferSize(mSampleRate, mChannelConfig, mAudioFormat);
		// The same array is passed to the listener on every read and is overwritten by the next
		// read.
		mBuffer = new byte[minBufferSize];
		mMuteBuffer = new byte[minBufferSize];
		mAudioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
																	mSampleRate,						
																	mChannelConfig, 
																	mAudioFormat, minBufferSize);
	}
	
	/**
	 * 开始采集
	 */
	@Override
	public int startCapture() {
		// init must have run first, because the recorder is used here without a null check.
		switch(mStatus){
		case IDEL:
		case STOPED:
			// Success is judged by the recording state. On failure, status stays unchanged and
			// ERROR_START_FAILED is returned; a recorder left uninitialized (no microphone
			// permission) cannot start recording at all.
			if(mAudioRecorder.getState() == AudioRecord.STATE_INITIALIZED){
				mAudioRecorder.startRecording();
			}
			if(mAudioRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING){
				mStatus = IVHLivePusher.Status.STARTED;
				// stopCapture clears mTask, so each start gets a new thread; a Thread object can
				// be started only once.
				if(mTask == null){
					mTask = new RecordTask();
				}
				mTask.start();
				return RESULT_OK;
			}else{
				L.e(TAG, "audio capture start failed,please check audio record permission");
				return ERROR_START_FAILED;
			}
		case END:
			L.e(TAG, "status error:audioCapture already released");
			return ERROR_STATE;
		default:
		}
		// Reached from STARTED: the capture is already running, so nothing is restarted and
		// success is returned.
		return RESULT_OK;
	}

	class RecordTask extends Thread{
		@Override
		public void run() {
			L.i(TAG,"audio record thread started");
			while(mStatus == IVHLivePusher.Status.STARTED ){
				if (
							mAudioRecorder != null&&
							mAudioRecorder.getState() == AudioRecord.STATE_INITIALIZED){
					int bufferResult = 
							mAudioRecorder.read(mBuffer, 0, mBuffer.length);
					// A negative read ends the thread, but mStatus is left as it was.
					if( bufferResult < 0){
						L.e(TAG, "mAudioRecorder.read error");
						break;
					}
					// With no listener set, the thread ends after its first read.
					if(mListener == null){
						return;
					}
					// Muting keeps the data flowing at the same size, sending zeros instead of
					// recorded samples.
					if(!mEnable){
						mListener.onData(mMuteBuffer);
						continue;
					}
					mListener.onData(mBuffer);
				}
			}
			L.i(TAG,"audio record thread stoped");
		}
	}
	
	private RecordTask mTask;
	/**
	 * 停止采集
	 */
	@Override
	public int stopCapture() {
		if(mStatus == IVHLivePusher.Status.STARTED){
			try {
				// Status changes first so the record loop stops; the record thread has ended before
				// a new start or a release reaches the recorder and its buffers.
				mStatus = IVHLivePusher.Status.STOPED;
				mTask.join();
				mTask = null;
				// The thread has been joined before this point, so no read is in progress when the
				// recorder stops.
				mAudioRecorder.stop();
			} catch (IllegalStateException | InterruptedException e) {
				e.printStackTrace();
			}
		}
		return RESULT_OK;
	}
	
	@Override
	public int releaseCapture() {
		try {
			stopCapture();
			if(mAudioRecorder != null){
				mAudioRecorder.release();
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}finally{
			// These run even if release throws, so the object always ends in END with no recorder
			// or buffers.
			mAudioRecorder = null;
			mBuffer = null;
			mMuteBuffer = null;
			mStatus = IVHLivePusher.Status.END;
		}
		return RESULT_OK;
	}
}
