/*
 * Runs an Android H.264 hardware encoder on a worker thread. setSample converts each incoming
 * frame with a native call into a bounded deque. The worker takes one frame at most every 60 ms,
 * queues it, drains at most one output buffer, and passes the bytes to OnEncodedListener with type
 * 0 for codec config, 3 for key frames and 4 for other frames. init only builds the format, and
 * start configures and starts the codec, so init must come before start. stop and release end the
 * worker and stop the codec.
 */
package com.pelvador.lss.push.coder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.pelvador.framework.logger.L;
import com.pelvador.jni.PelvadorLiveApi;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * 编码类
 * @hide
 */
public class VideoHardEnCoder {

    public static final String TAG="VideoHardEncoder";
    private int mWidth = 0;
    private int mHeight = 0;
    private int mFramerate = 0;
    private int mBitrate = 0;
    /**
     * Called on the worker thread without a null check, so it must be set before start.
     */
    private OnEncodedListener onEncodedListener;
    /**
     * Lives on the encoder, not the task, so a later task can resend config bytes saved by an
     * earlier one.
     */
    private byte[] mPpsSps;
    private MediaFormat mFormat;
    public OnEncodedListener getOnEncodedListener() {
        return onEncodedListener;
    }

    public void setOnEncodedListener(OnEncodedListener onEncodedListener) {
        this.onEncodedListener = onEncodedListener;
    }

    private EncodeTask mTask;
    private MediaCodec mCodec;
    private volatile boolean encoding =false;
    private static final int YUVQueueSize = 15;
    /**
     * Holds at most 15 frames; setSample evicts the oldest when full.
     */
    public LinkedBlockingDeque<byte[]> YUVQueue=new LinkedBlockingDeque<byte[]>(YUVQueueSize);
    public VideoHardEnCoder(){
        try {
            mCodec = MediaCodec.createEncoderByType("video/avc");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }
    /**
     * Nothing reaches the codec here; the format is applied at the next start, with a key frame
     * requested every 4 seconds.
     */
    public void init(final  int width, final  int height, final  int framerate, final  int bitrate){

        if (encoding){
            throw  new IllegalStateException("encoding task is running ,stop first.");
        }
        mWidth=width;
        mHeight=height;
        mFramerate=framerate;
        mBitrate=bitrate;


        MediaFormat format= MediaFormat.createVideoFormat("video/avc",mWidth,mHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        format.setInteger(MediaFormat.KEY_BIT_RATE,mBitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE,mFramerate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 4);
        mFormat = format;
    }

    /**
     * Returns quietly if already encoding, and makes a new task each time because a Thread can be
     * started only once.
     */
    public void start(){
        if (encoding){
            return;
        }
        mTask=new EncodeTask();
        mCodec.configure(mFormat,null,null,MediaCodec.CONFIGURE_FLAG_ENCODE);
        mCodec.start();
        L.i(TAG,"codec is started...");
        encoding=true;
        mTask.start();
    }

    /**
     * Stops the codec on the caller's thread and drops queued frames. The worker has left encode()
     * and ended before the codec stops, unless the worker itself stops after an error.
     */
    public void stop(){
        encoding=false;
        // The worker calls stop itself after an error, and a thread joining itself would wait
        // forever, so the join is skipped then.
        if (mTask!=null && mTask!=Thread.currentThread()){
            try {
                mTask.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (mCodec!=null) {
            // Clearing the deque after stopping keeps old frames from being encoded after the next
            // start.
            mCodec.stop();
            YUVQueue.clear();
        }
    }

    public void release(){
        stop();
        if (mCodec!=null){
            mCodec.release();
            YUVQueue.clear();
            L.w(TAG,"codec is released...");
        }
    }

    class  EncodeTask extends  Thread{

        MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
        final long mTimeoutUsec;

        //是否已发送过pps sps
        boolean mPushPpsSpsAlready = false;
        long lastTimeMillis = 0;

        public EncodeTask() {

            mTimeoutUsec = 10000;

        }

        @Override
        public void run() {
            L.i(TAG,"task is running...");
            while (encoding){
                encode();
            }
            L.i(TAG,"task is stoped...");
        }
        void encode(){
            long timeMillis = System.currentTimeMillis();
            // Calls within 60 ms of the last accepted one return at once, capping input at about
            // 16 frames per second (1000/60) whatever framerate init was given.
            if (timeMillis - lastTimeMillis < 60) {
                return;
            }
            lastTimeMillis = timeMillis;
            try {
                byte[] input = YUVQueue.poll();


                ByteBuffer[] inputBuffers = mCodec.getInputBuffers();
                ByteBuffer[] outputBuffers = mCodec.getOutputBuffers();
                if (input != null) {
                    L.i(TAG, "get input data:" + input.length);
                    // Waits up to 5 s for an input buffer; if none is free, the frame is dropped.
                    int inputBuffIndex = mCodec.dequeueInputBuffer(5000000);
                    if (inputBuffIndex >= 0) {
                        ByteBuffer ibuffer = inputBuffers[inputBuffIndex];
                        ibuffer.clear();
                        ibuffer.put(input);
                        mCodec.queueInputBuffer(inputBuffIndex, 0, input.length, System.nanoTime() / 1000, 0);
                    }
                }


                // Waits at most 10 ms and takes one output per call, so encoded output can trail
                // input.
                int outputBufferIndex = mCodec.dequeueOutputBuffer(mBufferInfo, mTimeoutUsec);

                if (outputBufferIndex >= 0) {


                    ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];

                    final byte[] outData = new byte[mBufferInfo.size];
                    outputBuffer.position(mBufferInfo.offset);
                    outputBuffer.get(outData);
                    // A config buffer is sent once with type 0, and any other buffer goes to the
                    // frame branch.
                    if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        if (!mPushPpsSpsAlready) {
                            mPpsSps = outData;
                            onEncodedListener.onSample(outData,0);
                            mPushPpsSpsAlready = true;
                            L.e(TAG, "BUFFER_FLAG_CODEC_CONFIG："+mPpsSps.length);
                        }
                    } else {


                        // If a frame arrives before this task has sent any config, the saved
                        // config from an earlier run goes out first.
                        if (!mPushPpsSpsAlready &&mPpsSps!=null) {
                            onEncodedListener.onSample(mPpsSps,0);
                            mPushPpsSpsAlready = true;
                            L.e(TAG, "BUFFER_FLAG_CODEC_CONFIG："+mPpsSps.length);
                        }

                        // Type 3 marks key frames, whatever other flags they carry, and 4 all
                        // other frames.
                        if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) { // 关键帧
                            onEncodedListener.onSample(outData,3);
                        } else {
                            onEncodedListener.onSample(outData,4);
                        }


                    }


                    mCodec.releaseOutputBuffer(outputBufferIndex, false);

                }
            }catch (Exception e){
                e.printStackTrace();
                stop();
            }
        }
    }

    /**
     * The frame type is 0 for config data, 3 for key frames and 4 for other frames.
     */
    public interface OnEncodedListener {
        void onSample(byte[] data,int frametype);
    }


    public void setSample(byte[] data) {
        byte[] resultData = new byte[data.length];
        // Uses the size given to init, so init must run before frames arrive; the output array
        // matches the input length.
        PelvadorLiveApi.SwapNV212SemiPlanar(data,resultData,mWidth,mHeight);
        if (YUVQueue.size()>=YUVQueueSize){
            YUVQueue.poll();
        }
        //将转换NV21后的数据添加到队列中。
        YUVQueue.add(resultData);
    }
}
