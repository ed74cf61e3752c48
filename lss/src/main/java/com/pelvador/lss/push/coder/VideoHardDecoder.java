/*
 * Runs an Android H.264 hardware decoder on a worker thread, taking compressed samples from a
 * bounded queue and putting decoded frames into another bounded queue. Producers call setSample,
 * and the worker loop polls at most one sample per pass, feeds it to MediaCodec, and then drains
 * at most one output buffer. Each output is paired with the oldest timestamp saved in tsQueue and
 * handed to getYUV callers. MediaCodec needs init (configure) before start, and release comes
 * last. The three queues and the last polled sample are static, so every instance shares them.
 */
package com.pelvador.lss.push.coder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.pelvador.jni.VideoInfo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;

public class VideoHardDecoder {


    private static final String TAG = "VideoHardDecoder";

    private MediaCodec mCodec;
    private DecodeTask mTask;

    private int mWidth = 0;
    private int mHeight = 0;
    /**
     * When a queue is at capacity, its setter polls out the oldest entry before adding, so the
     * newest data always gets in.
     */
    private static final int H264QueueSize = 10;
    private static final int YUVQueueSize = 100;
    private static final int tsQueueSize=100;
    /**
     * Written by the caller's thread in start and stop and read by the worker on each pass; false
     * ends the loop after the current decode call.
     */
    private volatile boolean decoding=false;
    public static ArrayBlockingQueue<VideoInfo> H264Queue = new ArrayBlockingQueue<VideoInfo>(H264QueueSize);

    public static ArrayBlockingQueue<VideoInfo> YUVQueue=new ArrayBlockingQueue<VideoInfo>(YUVQueueSize);
    private static VideoInfo videoInfo;
    public static ArrayBlockingQueue<Long> tsQueue=new ArrayBlockingQueue<Long>(tsQueueSize);
    public VideoHardDecoder() {
        try {

            // An IOException from codec creation becomes unchecked, so a constructed decoder
            // always holds a codec.
            mCodec = MediaCodec.createDecoderByType("video/avc");

            Log.i(TAG,"videoHardCoder created!");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }


    }
    public void init(int width,int height){
        if (decoding){
            throw  new IllegalStateException("decoding task is running ,stop first.");
        }
        mWidth=width;
        mHeight=height;
        Log.i(TAG,"mWidth:"+mWidth+"mHeight:"+mHeight);
        MediaFormat format=MediaFormat.createVideoFormat("video/avc",mWidth,mHeight);
        // No surface is given, so decoded frames come back in ByteBuffers that decode copies out.
        mCodec.configure(format,null,null,0);
        Log.i(TAG,"init success,codec is prepared,waiting for start...");
    }

    public boolean isDecoding() {
        return decoding;
    }

    public void start(){
        if (decoding){
            throw  new IllegalStateException("decoding task is already running..");
        }
        if (mTask==null){
            mTask=new DecodeTask();
        }

        // The codec is started and the flag set before the thread starts, so the worker's first
        // pass already sees a running codec.
        mCodec.start();
        Log.e(TAG,"codec is started...");
        decoding=true;

        mTask.start();
    }

    /**
     * The worker has stopped the codec and ended before this returns, so init, start and release
     * can follow at once.
     */
    public void stop(){
        decoding=false;
        if (mTask!=null){
            try {
                mTask.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // A Thread can be started only once, so the next start makes a new task.
            mTask=null;
        }
    }

    /**
     * Stopping first means the worker has stopped the codec before it is released.
     */
    public void release(){
        stop();
        if (mCodec!=null){
            mCodec.release();
            Log.e(TAG,"codec is released...");
        }
    }

    class  DecodeTask extends  Thread{

        MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
        final long mTimeoutUsec;

        public DecodeTask() {

            // 10000 µs, so each pass waits at most 10 ms for output.
            mTimeoutUsec = 10000;

        }

        @Override
        public void run() {
            Log.e(TAG,"task is running...");
            // An empty input queue makes poll return null, so that pass only tries to drain
            // output.
            while (decoding){
                decode();
            }
            // The codec is stopped on the worker thread after the loop exits; stop() waits for it.
            if (mCodec!=null){
                mCodec.stop();
                Log.e(TAG,"codec is stoped...");
            }

            Log.e(TAG,"task is stoped...");

        }
        void decode(){
            videoInfo = H264Queue.poll();


            ByteBuffer[] inputBuffers = mCodec.getInputBuffers();
            ByteBuffer[] outputBuffers = mCodec.getOutputBuffers();
            if (videoInfo != null) {
                Log.e(TAG, "get input data:" + videoInfo.size);
                // Waits up to 5 s for a free input buffer; if none comes, the polled sample is
                // dropped and its timestamp is not saved.
                int inputBuffIndex = mCodec.dequeueInputBuffer(5000000);
                if (inputBuffIndex >= 0) {
                    ByteBuffer ibuffer = inputBuffers[inputBuffIndex];
                    ibuffer.clear();
                    ibuffer.put(videoInfo.data);
                    // The presentation time is the system clock in microseconds; the sample's own
                    // timestamp travels separately through tsQueue, matched to outputs in order.
                    mCodec.queueInputBuffer(inputBuffIndex, 0, videoInfo.size, System.nanoTime() / 1000, 0);
                    setTS(videoInfo.ts);//放入ts队列
                }
            }


            int outputBufferIndex = mCodec.dequeueOutputBuffer(mBufferInfo, mTimeoutUsec);

            if (outputBufferIndex >= 0) {
                // The color format is known once the codec has reported its output format, which
                // comes before its first output.
                MediaFormat mediaFmt = mCodec.getOutputFormat();
                int mediaFormat = mediaFmt.getInteger(MediaFormat.KEY_COLOR_FORMAT);

                // outputBufferIndex是输出缓冲区的索引值，若>=0 说明数据解码成功
                // MediaCodec.BufferInfo 用于描述解码得到的byte[]数据的相关信息

                // 获得输出buffer
                ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];

                // Copies size bytes starting at offset; for a 1280x720 YUV420 frame that is
                // 1280*720*1.5 = 1382400 bytes.
                final byte[] outData = new byte[mBufferInfo.size];
                outputBuffer.position(mBufferInfo.offset);
                outputBuffer.get(outData);

                // 设置YUV信息
                VideoInfo videoInfo=new VideoInfo();
                videoInfo.size=mBufferInfo.size;
                videoInfo.data=outData;
                videoInfo.width=mWidth;
                videoInfo.height=mHeight;
                videoInfo.ts=tsQueue.poll();
                // The color format goes along so consumers know the frame's byte layout.
                videoInfo.mediaFormat=mediaFormat;
                setYUV(videoInfo);

                //释放已解码的buffer
                mCodec.releaseOutputBuffer(outputBufferIndex, false);

            }
        }
    }

    /**
     * 向解码器传入数据
     */
    public void setSample(VideoInfo videoInfo){
            Log.e(TAG, "received h264 data:" + videoInfo.data.length+"ts:"+videoInfo.ts);
        // With 10 samples queued, an eleventh evicts the first.
        if (H264Queue.size()>= H264QueueSize){
            H264Queue.poll();
        }

        H264Queue.add(videoInfo);

    }

    private void setTS(long ts){
            if (tsQueue.size()>=tsQueueSize){
                tsQueue.poll();
            }
        tsQueue.add(ts);
    }

    /**
     * 将解码得到的YUV信息放入队列Queue，待出队使用
     */
    private void setYUV(VideoInfo videoInfo){
        if (YUVQueue.size()>=YUVQueueSize){
            YUVQueue.poll();
        }
        YUVQueue.add(videoInfo);
    }

    /**
     * 从解码后的队列里面拿数据
     */
    public VideoInfo getYUV(){
        Log.i(TAG,"getYUV method is been called");
        return YUVQueue.poll();
    }
}
