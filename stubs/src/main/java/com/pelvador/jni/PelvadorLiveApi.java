package com.pelvador.jni;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Arrays;

/**
 * Stand-in for the native media engine. It has no network side: what the push instance publishes
 * is relayed in-process to the play instance that receives a URL with the same stream name, the
 * last path segment of the URL. A receiver hears the stream's size and audio format when it starts
 * on a published stream, or when the stream it waits for starts being published. H.264 goes to
 * the receiver's onHardDecodeVideoData, or, when its params ask for video_decoder_mode 1, through
 * the platform's H.264 decoder to notifyVideoData as I420, each whole picture that it gives back.
 */
public class PelvadorLiveApi {

    public enum LiveCreateType {
        kLivePublish,
        kLivePlayer;

        public int getValue() {
            return ordinal();
        }
    }

    private static PelvadorLiveApi sPush;
    private static PelvadorLiveApi sPlay;

    private PelvadorLiveObs mObs;
    private JSONObject mParam = new JSONObject();
    private volatile String mStream;   // the stream published or received
    private boolean mKeyFrame;         // a receiver decodes no frame before a key frame
    private MediaCodec mDecoder;       // a receiver's decoder, made with the first H.264 it decodes

    public static synchronized PelvadorLiveApi getPushInstance() {
        if (sPush == null) {
            sPush = new PelvadorLiveApi();
        }
        return sPush;
    }

    public static synchronized PelvadorLiveApi getPlayInstance() {
        if (sPlay == null) {
            sPlay = new PelvadorLiveApi();
        }
        return sPlay;
    }

    public void AddPushObs(PelvadorLiveObs obs) {
        mObs = obs;
    }

    public void AddPlayerObs(PelvadorLiveObs obs) {
        mObs = obs;
    }

    public int SetParam(String param, int type) {
        try {
            mParam = new JSONObject(param);
            return 0;
        } catch (JSONException e) {
            return -1;
        }
    }

    public void SetMonitorLogParam(String param) {
        // the monitor log goes to the maker's log server, which this stand-in has not
    }

    public int StartPublish(String url) {
        mStream = streamName(url);
        event(0, url);
        PelvadorLiveApi receiver = receiver();
        if (receiver != null) {
            receiver.formats(mParam);
        }
        return 0;
    }

    public void StopPublish() {
        mStream = null;
    }

    /**
     * Takes NV21 frames of the published width and height and hands them on as I420.
     */
    public void PushVideoData(byte[] data, int size) {
        int ySize = mParam.optInt("width") * mParam.optInt("height");
        PelvadorLiveApi receiver = receiver();
        if (receiver == null || size < ySize * 3 / 2) {
            return;
        }
        receiver.mObs.mCallback.notifyVideoData(i420(data, ySize, 1));
    }

    public void PushAudioData(byte[] data, int size) {
        PelvadorLiveApi receiver = receiver();
        if (receiver != null) {
            receiver.mObs.mCallback.notifyAudioData(Arrays.copyOf(data, size), size);
        }
    }

    /**
     * Type 0 is the codec config, 3 a key frame and 4 any other frame. Encoded frames go to the
     * receiver's hardware decoder, or are decoded here for a receiver that asks for it.
     */
    public void PushH264Data(byte[] data, int size, int type) {
        PelvadorLiveApi receiver = receiver();
        if (receiver == null) {
            return;
        }
        if (type == 3) {
            receiver.mKeyFrame = true;
        } else if (type == 4 && !receiver.mKeyFrame) {
            return;
        }
        if (receiver.mParam.optInt("video_decoder_mode") == 1) {
            receiver.decode(Arrays.copyOf(data, size), type, mParam.optInt("width"), mParam.optInt("height"));
            return;
        }
        receiver.mObs.mCallback.onHardDecodeVideoData(Arrays.copyOf(data, size), size,
                mParam.optInt("width"), mParam.optInt("height"), System.currentTimeMillis());
    }

    /**
     * Reports 2 (started), then the size (12) and the audio format (13) of the stream when it is
     * being published.
     */
    public int StartRecv(String url) {
        if (url == null || url.isEmpty()) {
            return -1;
        }
        mKeyFrame = false;
        mStream = streamName(url);
        event(2, url);
        PelvadorLiveApi publisher = sPush;
        if (publisher != null && mStream.equals(publisher.mStream)) {
            formats(publisher.mParam);
        }
        return 0;
    }

    public synchronized void StopRecv() {
        mStream = null;
        if (mDecoder != null) {
            mDecoder.release();
            mDecoder = null;
        }
    }

    /**
     * Reports the size (12) and the audio format (13) of a stream published with these params.
     */
    private void formats(JSONObject param) {
        try {
            event(12, new JSONObject().put("width", param.optInt("width"))
                    .put("height", param.optInt("height")).toString());
            // src_sample_fmt 1 is signed 16-bit, 0 unsigned 8-bit
            event(13, new JSONObject().put("bitsPerSample", param.optInt("src_sample_fmt") == 1 ? 16 : 8)
                    .put("numOfChannels", param.optInt("ch_num"))
                    .put("samplesPerSecond", param.optInt("sample_rate")).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Feeds the platform's H.264 decoder and hands each picture that it gives back on as I420; an
     * output shorter than a whole picture, such as one for the codec config, gives none.
     */
    private synchronized void decode(byte[] data, int type, int width, int height) {
        try {
            if (mDecoder == null) {
                mDecoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                mDecoder.configure(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height), null, null, 0);
                mDecoder.start();
            }
            int in = mDecoder.dequeueInputBuffer(10000);
            if (in >= 0) {
                mDecoder.getInputBuffer(in).put(data);
                mDecoder.queueInputBuffer(in, 0, data.length, System.nanoTime() / 1000,
                        type == 0 ? MediaCodec.BUFFER_FLAG_CODEC_CONFIG : 0);
            }
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            for (int out; (out = mDecoder.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER; ) {
                if (out >= 0) {
                    byte[] picture = new byte[info.size];
                    mDecoder.getOutputBuffer(out).get(picture);
                    mDecoder.releaseOutputBuffer(out, false);
                    boolean planar = mDecoder.getOutputFormat().getInteger(MediaFormat.KEY_COLOR_FORMAT,
                            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
                            == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
                    if (picture.length >= width * height * 3 / 2) {
                        mObs.mCallback.notifyVideoData(planar ? picture : i420(picture, width * height, 0));
                    }
                }
            }
        } catch (IOException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * A semi-planar frame as I420: u is 0 where U comes first in each pair (NV12), 1 for NV21.
     */
    private static byte[] i420(byte[] frame, int ySize, int u) {
        byte[] i420 = Arrays.copyOf(frame, ySize * 3 / 2);
        for (int i = 0; i < ySize / 4; i++) {
            i420[ySize + i] = frame[ySize + 2 * i + u];
            i420[ySize + ySize / 4 + i] = frame[ySize + 2 * i + 1 - u];
        }
        return i420;
    }

    public static void SwapNV212SemiPlanar(byte[] src, byte[] dst, int width, int height) {
        int ySize = width * height;
        System.arraycopy(src, 0, dst, 0, ySize);
        for (int i = ySize; i + 1 < ySize * 3 / 2; i += 2) {
            dst[i] = src[i + 1];
            dst[i + 1] = src[i];
        }
    }

    private PelvadorLiveApi receiver() {
        PelvadorLiveApi play = sPlay;
        String stream = mStream;
        return stream != null && play != null && play.mObs != null && stream.equals(play.mStream) ? play : null;
    }

    private void event(int code, String content) {
        if (mObs != null) {
            mObs.mCallback.notifyEvent(code, content);
        }
    }

    /**
     * rtmp://host/live/ROOM, http://host/live/ROOM.flv and a publish URL ending in /ROOM all name
     * the stream ROOM.
     */
    private static String streamName(String url) {
        String name = url.substring(url.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        return name.replaceFirst("\\.(flv|m3u8)$", "");
    }
}
