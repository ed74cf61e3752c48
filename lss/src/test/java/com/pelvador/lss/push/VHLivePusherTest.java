/*
 * Robolectric tests drive the live pusher, its camera capture view, the microphone capture, the
 * hard H.264 codecs and the push config against the server and receiver that TestEnv starts. setUp
 * registers a back and a front camera, puts the capture view in a FrameLayout of a started
 * activity, replays the surface callbacks so a camera opens, and starts a receiver. Tests then
 * feed made-up NV21 preview frames and check what reaches the receiver, a player's renderer or a
 * capture listener. Each pusher's listener appends its events and errors to mEvents as strings,
 * which count and await then check. Two shadows change the platform: BrokenCamera makes opening
 * fail, and EncoderFlags rewrites the flags of encoder outputs.
 */
package com.pelvador.lss.push;

import static com.pelvador.framework.TestEnv.ROOM;
import static com.pelvador.framework.TestEnv.TOKEN;
import static com.pelvador.framework.TestEnv.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaCrypto;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import com.pelvador.framework.TestEnv;
import com.pelvador.jni.PelvadorLiveApi;
import com.pelvador.jni.PelvadorLiveObs;
import com.pelvador.jni.VideoInfo;
import com.pelvador.lss.play.VHLivePlayer;
import com.pelvador.lss.play.impl.VHAudioPlayer;
import com.pelvador.lss.play.impl.VHVideoPlayerView;
import com.pelvador.lss.play.impl.VHYUVRenderer;
import com.pelvador.lss.push.coder.VideoHardDecoder;
import com.pelvador.lss.push.coder.VideoHardEnCoder;
import com.pelvador.lss.push.listener.VHPushLiveListener;
import com.pelvador.lss.push.renderer.filter.VHBeautyFilter;
import com.pelvador.lss.push.renderer.filter.VHImageFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.LockSupport;

@RunWith(RobolectricTestRunner.class)
public class VHLivePusherTest {

    /**
     * Size of the camera's preview frames in sensor orientation; portrait output swaps them to 480
     * wide by 640 tall.
     */
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;

    /** A camera that can't be opened. */
    @Implements(Camera.class)
    public static class BrokenCamera extends ShadowCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            // Any Camera.open under this shadow throws, which
            // aCameraThatWontOpenFailsTheVideoCapture expects to surface as
            // ERROR_RECORDER_START_FAILED.
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    /** An encoder whose outputs are a short codec config, a key frame, the codec config again, then frames. */
    @Implements(MediaCodec.class)
    public static class EncoderFlags extends ShadowMediaCodec {
        /**
         * Static and shared by every codec under this shadow, so setUp sets it back to 0 and each
         * test's sequence starts at the first config.
         */
        static int sOutputs;
        /**
         * True only for codecs built as encoders, so decoders under the same shadow keep the flags
         * the base shadow gives.
         */
        private boolean mEncoder;

        @Implementation
        protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
            super.__constructor__(name, nameIsType, encoder);
            mEncoder = encoder;
        }

        @Implementation
        protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
            // Negative results carry no buffer and are returned untouched; only real encoder
            // outputs are counted and relabelled.
            int index = super.native_dequeueOutputBuffer(info, timeoutUs);
            if (index >= 0 && mEncoder) {
                int[] flags = {MediaCodec.BUFFER_FLAG_CODEC_CONFIG, MediaCodec.BUFFER_FLAG_KEY_FRAME, MediaCodec.BUFFER_FLAG_CODEC_CONFIG};
                // Outputs 0, 1 and 2 get CODEC_CONFIG, KEY_FRAME and CODEC_CONFIG; output 3 onward
                // gets flags 0, a plain frame.
                info.flags = sOutputs < flags.length ? flags[sOutputs] : 0;
                // Config outputs are cut to 20 bytes, while key and plain frames keep the full
                // size of the pass-through copy.
                info.size = info.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG ? 20 : info.size;
                sOutputs++;
            }
            return index;
        }
    }

    /**
     * Copy-on-write, so count and await can read it while whichever thread calls the listener
     * appends.
     */
    private final List<String> mEvents = new CopyOnWriteArrayList<>();
    private TestEnv.Receiver mReceiver;
    private FrameLayout mParent;
    private VHVideoCaptureView mView;
    private VHAudioCapture mMicrophone;
    private VHLivePushConfig mConfig;

    @Before
    public void setUp() throws Exception {
        TestEnv.startServer();
        // Camera 0 faces back with orientation 90 and camera 1 faces front with 270; the rotation
        // checks below depend on these.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        // The assertions below expect 7 as the first byte of the PCM that the receiver and the
        // microphone's listener get.
        TestEnv.microphone((byte) 7);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mParent = new FrameLayout(activity);
        mView = new VHVideoCaptureView(activity);
        mParent.addView(mView);
        activity.setContentView(mParent);
        // Runs the posted layout and attach work, so the view has a holder and a size before its
        // surface is replaced.
        shadowOf(activity.getMainLooper()).idle();
        // Opens the view's camera, which cameraFrame and camera() need.
        newSurface();
        mMicrophone = new VHAudioCapture();
        mConfig = new VHLivePushConfig(VHLivePushFormat.PUSH_MODE_HD);
        mConfig.screenOri = VHLivePushFormat.SCREEN_ORI_PORTRAIT;
        mReceiver = new TestEnv.Receiver().start();
        // Restarts the EncoderFlags sequence for tests that use it.
        EncoderFlags.sOutputs = 0;
    }

    /** The view gets a new surface: its camera opens anew. */
    private void newSurface() {
        // Callbacks that are GLSurfaceView instances are skipped; the others see the surface
        // destroyed and then created, in that order.
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView) Shadow.extract(mView)).getFakeSurfaceHolder().getCallbacks()) {
            if (!(callback instanceof GLSurfaceView)) {
                callback.surfaceDestroyed(mView.getHolder());
                callback.surfaceCreated(mView.getHolder());
            }
        }
    }

    /**
     * Builds a pusher on the shared capture view and config with the given audio capture; events
     * are recorded as "event N" and errors as "error code/inner".
     */
    private VHLivePusher pusher(IVHCapture microphone) {
        VHLivePusher pusher = new VHLivePusher(mView, microphone, mConfig);
        pusher.addListener(new VHPushLiveListener() {
            @Override
            public void onEvent(int event, String msg) {
                mEvents.add("event " + event);
            }

            @Override
            public void onError(int errorCode, int innerErrorCode, String msg) {
                mEvents.add("error " + errorCode + "/" + innerErrorCode);
            }
        });
        return pusher;
    }

    /** A player of the room on the screen, started. */
    private static VHLivePlayer watch(VHVideoPlayerView screen) throws Exception {
        // Builds a player that draws to the given screen and plays through a new audio player; the
        // builder's method names are used as they stand.
        VHLivePlayer player = new VHLivePlayer.Builder().videoPlayer(screen).aideoPlayer(new VHAudioPlayer()).build();
        player.start(ROOM, TOKEN);
        // Blocks until the player reports that it plays.
        await(player::isPlaying);
        return player;
    }

    /** The screen shows the camera frame, turned upright. */
    private static void assertShowsTheCamera(VHVideoPlayerView screen) throws Exception {
        // The renderer is read by reflection once it waits, so its Y, U and V buffers hold the
        // last frame.
        VHYUVRenderer renderer = ReflectionHelpers.getField(screen, "mRenderer");
        await(renderer::isWaitting);
        // After the 90 degree turn the first pixel is the camera's bottom-left: row 479, luma 479
        // / 2 = 239, stored as a byte.
        assertEquals((byte) ((HEIGHT - 1) / 2), ((ByteBuffer) ReflectionHelpers.getField(renderer, "mY")).get(0));
        assertEquals(20, ((ByteBuffer) ReflectionHelpers.getField(renderer, "mU")).get(0));
        assertEquals(10, ((ByteBuffer) ReflectionHelpers.getField(renderer, "mV")).get(0));
    }

    private Camera camera() {
        return ReflectionHelpers.getField(mView, "mCamera");
    }

    /** A camera frame whose luma is half its row number on its left half and 200 on its right, its V 10 and its U 20. */
    private void cameraFrame() {
        // NV21 is a WIDTH by HEIGHT luma plane followed by interleaved V,U pairs, one pair per 2x2
        // block: 640 * 480 * 3 / 2 bytes.
        byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
        for (int i = 0; i < WIDTH * HEIGHT; i++) {
            // i / WIDTH is the row, so the left half holds row / 2, from 0 at row 0 to 239 at row
            // 479, and the right half holds 200.
            nv21[i] = (byte) (i % WIDTH < WIDTH / 2 ? i / WIDTH / 2 : 200);
        }
        for (int i = WIDTH * HEIGHT; i < nv21.length; i += 2) {
            nv21[i] = 10;
            nv21[i + 1] = 20;
        }
        // Hands the frame to the preview callback the view set on its camera.
        shadowOf(camera()).invokePreviewCallback(nv21);
    }

    /**
     * Counts exact matches, so a repeated event is counted each time.
     */
    private int count(String event) {
        return (int) mEvents.stream().filter(event::equals).count();
    }

    @Test
    public void startPushesCameraAndMicrophoneToTheRoom() throws Exception {
        TestEnv.Messages messages = new TestEnv.Messages().join();
        VHLivePusher pusher = pusher(mMicrophone);
        pusher.start(ROOM, TOKEN);
        // Waits for exactly one STARTED; a second would break the count check after resume.
        await(() -> count("event " + VHLivePusher.EVENT_STATUS_STARTED) == 1);
        assertEquals("event " + VHLivePusher.EVENT_STATUS_STARTING, mEvents.get(0));
        // the engine got the config's params: a receiver that starts now gets the portrait size
        mReceiver.start();
        assertTrue(mReceiver.events.toString(), mReceiver.events.contains("12:{\"width\":480,\"height\":640}"));

        cameraFrame();
        byte[] i420 = mReceiver.video.get(0);
        // The I420 frame keeps the frame's pixel count, only with the portrait dimensions.
        assertEquals(HEIGHT * WIDTH * 3 / 2, i420.length);
        // turned 90 degrees: the first row is the camera's first column, bottom up
        assertEquals((byte) ((HEIGHT - 1) / 2), i420[0]);
        // The first row is 480 wide, so its last byte is the camera's top-left pixel, row 0, luma
        // 0.
        assertEquals(0, i420[HEIGHT - 1]);
        // I420 has the full U plane (20) and then the V plane (10), each WIDTH * HEIGHT / 4 bytes.
        assertEquals(20, i420[WIDTH * HEIGHT]);
        assertEquals(10, i420[WIDTH * HEIGHT * 5 / 4]);
        await(() -> !mReceiver.audio.isEmpty());
        assertEquals(7, mReceiver.audio.get(0)[0]);
        await(() -> messages.has("StreamStart"));

        // A pause reports one STOPED at once and leaves the pusher resumable until stop.
        pusher.pause();
        assertEquals(1, count("event " + VHLivePusher.EVENT_STATUS_STOPED));
        assertTrue(pusher.resumeAble());
        await(() -> messages.has("StreamOver"));
        pusher.resume();
        await(() -> count("event " + VHLivePusher.EVENT_STATUS_STARTED) == 2);
        pusher.stop();
        assertFalse(pusher.resumeAble());
        // After release, both captures refuse a new start with ERROR_STATE.
        pusher.release();
        assertEquals(IVHLivePusher.Status.END, pusher.getStatus());
        assertEquals(IVHCapture.ERROR_STATE, mMicrophone.startCapture());
        assertEquals(VHVideoCaptureView.ERROR_STATE, mView.startCapture());
    }

    @Test
    public void aPlayerStartedBeforeTheBroadcastShowsIt() throws Exception {
        // The engine's publish is stopped first, so the player starts while the room has no
        // broadcast.
        PelvadorLiveApi.getPushInstance().StopPublish();
        VHVideoPlayerView screen = new VHVideoPlayerView(mView.getContext());
        VHLivePlayer player = watch(screen);
        pusher(mMicrophone).start(ROOM, TOKEN);
        // Frames are sent only once the pusher has started and the screen is ready, so the first
        // frame is shown.
        await(() -> mEvents.contains("event " + VHLivePusher.EVENT_STATUS_STARTED) && screen.isReady());
        cameraFrame();
        assertShowsTheCamera(screen);
        player.release();
    }

    @Test
    @Config(shadows = EncoderFlags.class)
    public void aHardEncodedBroadcastShowsInThePlayer() throws Exception {
        // One pass-through codec copies input to output for both encoder and decoder; WIDTH *
        // HEIGHT * 2 bytes hold a 1.5 * WIDTH * HEIGHT frame.
        ShadowMediaCodec.CodecConfig passThrough = new ShadowMediaCodec.CodecConfig(WIDTH * HEIGHT * 2, WIDTH * HEIGHT * 2,
                (in, out) -> out.put(in));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, passThrough);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, passThrough);
        mConfig.encodeType = VHLivePushFormat.ENCODE_TYPE_HARD;
        pusher(mMicrophone).start(ROOM, TOKEN);
        await(() -> mEvents.contains("event " + VHLivePusher.EVENT_STATUS_STARTED));
        VHVideoPlayerView screen = new VHVideoPlayerView(mView.getContext());
        VHLivePlayer player = watch(screen);
        await(screen::isReady);
        // Three frames give three encoder outputs flagged config, key frame and config, so the key
        // frame, the second, is among them.
        for (int i = 0; i < 3; i++) {
            cameraFrame();
            TestEnv.settle();
        }
        assertShowsTheCamera(screen);
        player.release();
    }

    @Test
    public void aFrontCamerasFramesArriveUpright() throws Exception {
        // Switching from the back camera returns 1, the front camera's id.
        assertEquals(1, mView.switchCamera());
        pusher(mMicrophone).start(ROOM, TOKEN);
        await(() -> mEvents.contains("event " + VHLivePusher.EVENT_STATUS_STARTED));
        // portrait: turned 270 degrees, the camera's right side on top and its first column at the bottom
        cameraFrame();
        byte[] i420 = mReceiver.video.get(0);
        // Turned 270 degrees, the first output pixel is the camera's top-right, luma 200.
        assertEquals((byte) 200, i420[0]);
        // (WIDTH - 1) * HEIGHT is the start of the last 480-wide row, which holds the camera's
        // top-left pixel, luma 0.
        assertEquals(0, i420[(WIDTH - 1) * HEIGHT]);
        // The last output pixel is the camera's bottom-left, row 479, luma 239.
        assertEquals((byte) ((HEIGHT - 1) / 2), i420[WIDTH * HEIGHT - 1]);

        // landscape: as the camera gives it
        Activity activity = (Activity) mView.getContext();
        // Landscape plus a display rotation of 90, then a new surface, so the view opens its
        // camera again under the new rotation.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        newSurface();
        cameraFrame();
        i420 = mReceiver.video.get(1);
        // Unturned: byte 0 is row 0 on the left (0), byte WIDTH - 1 is row 0 on the right (200),
        // and the last row starts at luma 239.
        assertEquals(0, i420[0]);
        assertEquals((byte) 200, i420[WIDTH - 1]);
        assertEquals((byte) ((HEIGHT - 1) / 2), i420[(HEIGHT - 1) * WIDTH]);
    }

    @Test
    public void errorsAndEngineEvents() throws Exception {
        // The token "refused" is expected to end in ERROR_PUSH with inner ERROR_CONNECT.
        pusher(mMicrophone).start(ROOM, "refused");
        await(() -> mEvents.contains("error " + VHLivePusher.ERROR_PUSH + "/" + VHLivePusher.ERROR_CONNECT));

        VHAudioCapture released = new VHAudioCapture();
        // A released capture is expected to fail the start with ERROR_AUDIO_CAPTURE and inner
        // ERROR_STATE.
        released.releaseCapture();
        pusher(released).start(ROOM, TOKEN);
        await(() -> mEvents.contains("error " + VHLivePusher.ERROR_AUDIO_CAPTURE + "/" + IVHCapture.ERROR_STATE));
        // Stops the camera the failed start left capturing, before the next pusher starts it.
        mView.stopCapture();

        mEvents.clear();
        VHLivePusher pusher = pusher(mMicrophone);
        pusher.start(ROOM, TOKEN);
        await(() -> mEvents.contains("event " + VHLivePusher.EVENT_STATUS_STARTED));
        // The engine's callback is reached by reflection through the pusher's mObs, so engine
        // codes can be fed in directly.
        PelvadorLiveObs.LiveCallback engine = ReflectionHelpers.getField(ReflectionHelpers.getField(pusher, "mObs"), "mCallback");
        // Codes 1, 6 and 8 are expected to give errors 1/1, 1/3 and 1/2, each followed by STOPED;
        // 14 and 15 give the network events.
        for (int code : new int[]{1, 6, 8, 14, 15}) {
            engine.notifyEvent(code, "");
        }
        await(() -> mEvents.contains("event " + VHLivePusher.EVENT_NETWORK_UNOBS));
        // Compared from the first "error 1/1", so events of the start itself are left out.
        assertEquals(List.of("error 1/1", "event " + VHLivePusher.EVENT_STATUS_STOPED, "error 1/3",
                "event " + VHLivePusher.EVENT_STATUS_STOPED, "error 1/2", "event " + VHLivePusher.EVENT_STATUS_STOPED,
                "event " + VHLivePusher.EVENT_NETWORK_OBS, "event " + VHLivePusher.EVENT_NETWORK_UNOBS),
                mEvents.subList(mEvents.indexOf("error 1/1"), mEvents.size()));
        // The engine errors leave the pusher STOPED.
        assertEquals(IVHLivePusher.Status.STOPED, pusher.getStatus());
    }

    @Test
    @Config(shadows = BrokenCamera.class)
    public void aCameraThatWontOpenFailsTheVideoCapture() throws Exception {
        pusher(mMicrophone).start(ROOM, TOKEN);
        await(() -> mEvents.contains("error " + VHLivePusher.ERROR_VIDEO_CAPTURE + "/" + VHVideoCaptureView.ERROR_RECORDER_START_FAILED));
    }

    @Test
    public void aMicrophoneThatWontRecordFailsTheAudioCaptureAndStopsTheCamera() throws Exception {
        VHLivePusher pusher = pusher(mMicrophone);
        // what a denied permission leaves
        ReflectionHelpers.setField(ReflectionHelpers.getField(mMicrophone, "mAudioRecorder"), "mState", AudioRecord.STATE_UNINITIALIZED);
        pusher.start(ROOM, TOKEN);
        // The audio start fails after the view has started its camera.
        await(() -> mEvents.contains("error " + VHLivePusher.ERROR_AUDIO_CAPTURE + "/" + IVHCapture.ERROR_START_FAILED));
        List<byte[]> frames = new ArrayList<>();
        // A listener added after the failure gets nothing from the next frame, which shows that
        // the video capture was stopped.
        mView.setOnDataReceivedListener(frames::add);
        cameraFrame();
        assertEquals(0, frames.size());
    }

    @Test
    @Config(shadows = EncoderFlags.class)
    public void hardEncodedFramesReachTheEngineAsH264() throws Exception {
        // Pass-through encoder: each output carries the NV12 frame it got, with the flags
        // EncoderFlags sets.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(WIDTH * HEIGHT * 2, WIDTH * HEIGHT * 2,
                (in, out) -> out.put(in)));
        mConfig.encodeType = VHLivePushFormat.ENCODE_TYPE_HARD;
        pusher(mMicrophone).start(ROOM, TOKEN);
        await(() -> mEvents.contains("event " + VHLivePusher.EVENT_STATUS_STARTED));
        // Five frames with settles between them give at least five outputs before counting.
        for (int i = 0; i < 5; i++) {
            cameraFrame();
            TestEnv.settle();
        }
        await(() -> EncoderFlags.sOutputs >= 5);
        // the config once, the key frame, then the other frames; the second config is not sent
        assertEquals(EncoderFlags.sOutputs - 1, mReceiver.h264.size());
        // NV21 went in as NV12: U before V
        assertEquals(20, mReceiver.h264.get(1)[WIDTH * HEIGHT]);
        assertEquals(10, mReceiver.h264.get(1)[WIDTH * HEIGHT + 1]);
    }

    @Test
    public void theHardDecoderGivesFramesInOrderWithTheirTimestamps() throws Exception {
        // the codec reports its color format with its first output, as a phone's does
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1024, 1024,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    private MediaFormat mFormat;

                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        // The format given at configure time gains color format 21 on the first
                        // processed input, so the first output already reports it.
                        mFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, 21);
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        mFormat = format;
                    }
                }));
        // YUVQueue is static on the class, so it is emptied before this decoder fills it.
        VideoHardDecoder.YUVQueue.clear();
        VideoHardDecoder decoder = new VideoHardDecoder();
        List<VideoInfo> frames = new ArrayList<>();
        // started, stopped, then at once set up and started again
        for (int start = 1; start <= 2; start++) {
            // The first round stops a decoder that never started; the second stops a running one
            // and at once sets it up and starts it again.
            decoder.stop();
            decoder.init(WIDTH, HEIGHT);
            decoder.start();
            // its first loops run with no input
            TestEnv.settle();
            for (int i = 1; i <= 3; i++) {
                VideoInfo sample = new VideoInfo();
                sample.data = new byte[]{(byte) i, 9};
                sample.size = 2;
                // Samples 1 to 3 carry data {i, 9} and timestamps 40, 80 and 120.
                sample.ts = i * 40;
                decoder.setSample(sample);
            }
            // Cumulative: 3 frames after the first round, 6 after the second.
            int count = start * 3;
            // Polls getYUV until all frames are out; getYUV returns null while none is ready.
            await(() -> {
                VideoInfo frame = decoder.getYUV();
                if (frame != null) {
                    frames.add(frame);
                }
                return frames.size() == count;
            });
        }
        decoder.release();
        for (int i = 0; i < 6; i++) {
            // Frame i repeats sample i % 3 + 1; for i = 4, ts = 1 * 40 + 40 = 80 and data {2, 9}.
            assertEquals(i % 3 * 40 + 40, frames.get(i).ts);
            assertArrayEquals(new byte[]{(byte) (i % 3 + 1), 9}, frames.get(i).data);
            assertEquals(21, frames.get(i).mediaFormat);
        }
    }

    @Test
    @Config(shadows = EncoderFlags.class)
    public void theHardEncoderHasOneWorkerAfterAStopAndAStartDuringAFrame() throws Exception {
        // The latch opens when the codec begins a frame, and the 300 ms park keeps the frame in
        // progress while stop and start run.
        CountDownLatch encoding = new CountDownLatch(1);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(WIDTH * HEIGHT * 2, WIDTH * HEIGHT * 2,
                (in, out) -> {
                    encoding.countDown();
                    LockSupport.parkNanos(300_000_000);
                    out.put(in);
                }));
        VideoHardEnCoder encoder = new VideoHardEnCoder();
        encoder.setOnEncodedListener((data, type) -> { });
        encoder.init(WIDTH, HEIGHT, 15, 500000);
        encoder.setSample(new byte[WIDTH * HEIGHT * 3 / 2]);
        encoder.start();
        // a stop and at once a start while the codec takes its frame: one worker runs on
        encoding.await();
        encoder.stop();
        encoder.start();
        // Counts live EncodeTask threads whose outer instance, the synthetic this$0 field, is this
        // encoder; exactly one must remain.
        assertEquals(1, Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getClass().getName().equals(VideoHardEnCoder.class.getName() + "$EncodeTask")
                        && ReflectionHelpers.getField(thread, "this$0") == encoder).count());
        encoder.release();
    }

    @Test
    public void theCaptureViewControlsTheCamera() throws Exception {
        // setUp opened camera 0, the back camera.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // changeFlash returns the new torch state, which the camera's flash mode follows.
        assertTrue(mView.changeFlash(true));
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
        assertFalse(mView.changeFlash(false));
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
        // a second switch within 2 seconds is turned away
        assertEquals(1, mView.switchCamera());
        // Within 2 seconds of the switch the change is refused and camera 1 stays open;
        // changeFlash(true) then returns false.
        assertEquals(1, mView.changeCamera(0));
        assertFalse(mView.changeFlash(true));
        // Just over the 2 second limit, so the next change is let through.
        Thread.sleep(2100);
        assertEquals(0, mView.changeCamera(0));
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        Camera.Parameters parameters = camera().getParameters();
        // The shadow's parameters claim zoom up to 10 and one focus area, so setZoom and taps take
        // effect.
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "10");
        shadowOf(parameters).setMaxNumFocusAreas(1);
        camera().setParameters(parameters);
        mView.setZoom(3);
        assertEquals(3, camera().getParameters().getZoom());
        // a pinch begins with a step back at its first span, then each spread zooms in one step
        mView.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 200, 200));
        // Index 1 shifted into the pointer bits adds a second finger at 300,300, which gives the
        // pinch its first span.
        mView.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 200, 200, 300, 300));
        for (int spread = 100; spread <= 300; spread += 100) {
            mView.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 200 - spread, 200 - spread, 300 + spread, 300 + spread));
        }
        // After the spreads the zoom is one step above 3.
        assertEquals(4, camera().getParameters().getZoom());

        // a tap in the middle focuses on a 200-pixel square there, in the camera's -1000..1000 space
        int x = mView.getWidth() / 2;
        int y = mView.getHeight() / 2;
        mView.onTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        mView.onTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
        Rect area = camera().getParameters().getFocusAreas().get(0).rect;
        // A ±100 pixel square maps through v * 2000 / size - 1000; with a width of 1000 and x =
        // 500 it spans -200 to 200.
        assertEquals(new Rect((x - 100) * 2000 / mView.getWidth() - 1000, (y - 100) * 2000 / mView.getHeight() - 1000,
                (x + 100) * 2000 / mView.getWidth() - 1000, (y + 100) * 2000 / mView.getHeight() - 1000), area);
        mView.setGestureEnable(false);
        mView.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 0));
        mView.onTouchEvent(touch(MotionEvent.ACTION_UP, 0, 0));
        // With gestures off, a tap at the corner leaves the focus area unchanged.
        assertEquals(area, camera().getParameters().getFocusAreas().get(0).rect);
    }

    /**
     * Takes x,y pairs, one pointer per pair with ids 0, 1 and so on, with down time and event time
     * both set to now.
     */
    private static MotionEvent touch(int action, float... xy) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, properties.length, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    @Test
    public void theCaptureViewsFiltersLayoutAndBlackFrames() throws Exception {
        Object renderer = ReflectionHelpers.getField(mView, "mRenderer");
        VHBeautyFilter beauty = new VHBeautyFilter();
        mView.setFilter(beauty);
        mView.setBeautyLevel(3);
        // The filter set on the view is the one its renderer uses, and the beauty level reaches
        // it.
        assertSame(beauty, ReflectionHelpers.callInstanceMethod(renderer, "getFilter"));
        assertEquals(3, (int) ReflectionHelpers.getField(beauty, "mBeautyLevel"));
        mView.setFilter(null);
        // A null filter puts a new plain filter in place rather than keeping the beauty filter.
        VHImageFilter plain = ReflectionHelpers.callInstanceMethod(renderer, "getFilter");
        assertNotSame(beauty, plain);
        assertFalse(plain instanceof VHBeautyFilter);

        // the portrait preview is 480x640: fit shows it whole, fill covers the parent
        float width = mParent.getMeasuredWidth();
        float height = mParent.getMeasuredHeight();
        for (int mode : new int[]{VHLivePushFormat.DRAW_MODE_ASPECTFIT, VHLivePushFormat.DRAW_MODE_ASPECTFILL}) {
            mView.setCameraDrawMode(mode);
            // Runs the main looper so the new layout params are applied before they are read.
            shadowOf(mView.getContext().getMainLooper()).idle();
            // For a 1080 by 1920 parent, fit uses min(2.25, 3) for 1080x1440 with top margin 240;
            // fill uses max for 1440x1920 with left margin -180.
            float scale = mode == VHLivePushFormat.DRAW_MODE_ASPECTFIT
                    ? Math.min(width / HEIGHT, height / WIDTH) : Math.max(width / HEIGHT, height / WIDTH);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mView.getLayoutParams();
            assertEquals((int) (HEIGHT * scale), params.width);
            assertEquals((int) (WIDTH * scale), params.height);
            assertEquals((int) ((width - HEIGHT * scale) / 2), params.leftMargin);
            assertEquals((int) ((height - WIDTH * scale) / 2), params.topMargin);
        }

        List<byte[]> frames = new ArrayList<>();
        mView.setOnDataReceivedListener(frames::add);
        // With the camera already open from setUp, startCapture is expected to return -1.
        assertEquals(-1, mView.startCapture());
        // setEnable returns the new enabled state; while disabled, frames are replaced by black.
        assertFalse(mView.setEnable(false));
        cameraFrame();
        byte[] black = new byte[WIDTH * HEIGHT * 3 / 2];
        // Black here is luma 0 followed by chroma 128 for all of the chroma bytes.
        Arrays.fill(black, WIDTH * HEIGHT, black.length, (byte) 128);
        assertArrayEquals(black, frames.get(0));
        assertTrue(mView.setEnable(true));
        cameraFrame();
        // Enabled again, the listener gets the camera's NV21 as given, where the byte after the
        // first V is U = 20.
        assertEquals(20, frames.get(1)[WIDTH * HEIGHT + 1]);
    }

    @Test
    public void theMicrophoneCapture() throws Exception {
        List<byte[]> pcm = new CopyOnWriteArrayList<>();
        mMicrophone.init(mConfig);
        // Each buffer is cloned, so later writes to the same array can't change the copies kept.
        mMicrophone.setOnDataReceivedListener(data -> pcm.add(data.clone()));
        assertEquals(IVHCapture.RESULT_OK, mMicrophone.startCapture());
        await(() -> !pcm.isEmpty());
        assertFalse(mMicrophone.setEnable(false));
        int muted = pcm.size();
        // Waits for two more buffers, so the last one was read after muting.
        await(() -> pcm.size() > muted + 1);
        byte[] zeros = pcm.get(pcm.size() - 1);
        assertEquals(pcm.get(0).length, zeros.length);
        assertArrayEquals(new byte[zeros.length], zeros);
        mMicrophone.setEnable(true);
        // a stop and at once a start during a read: one thread reads, and each read reaches the listener once
        int reads = TestEnv.READS.size();
        await(() -> TestEnv.READS.size() > reads);
        mMicrophone.stopCapture();
        pcm.clear();
        TestEnv.READS.clear();
        assertEquals(IVHCapture.RESULT_OK, mMicrophone.startCapture());
        await(() -> pcm.size() > 5);
        mMicrophone.stopCapture();
        // Every read reaches the listener once, and READS holding one distinct entry shows a
        // single reader.
        assertEquals(TestEnv.READS.size(), pcm.size());
        assertEquals(1, new HashSet<>(TestEnv.READS).size());
        assertEquals(7, pcm.get(pcm.size() - 1)[0]);

        // a release while capturing: no thread dies
        List<Throwable> died = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions from any thread are collected rather than printed; the handler is
        // restored in finally even if await fails.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> died.add(e));
        try {
            mMicrophone.startCapture();
            int before = pcm.size();
            await(() -> pcm.size() > before);
            mMicrophone.releaseCapture();
            TestEnv.settle();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(List.of(), died);
        // After release, startCapture answers ERROR_STATE.
        assertEquals(IVHCapture.ERROR_STATE, mMicrophone.startCapture());
    }

    @Test
    public void theConfigsModesAndOrientation() throws Exception {
        // Modes 0 to 3 map to these sizes, with modes 0 and 1 both 640x480.
        int[][] sizes = {{640, 480}, {640, 480}, {960, 540}, {1280, 720}};
        for (int mode = 0; mode <= 3; mode++) {
            VHLivePushConfig config = new VHLivePushConfig(mode);
            assertEquals(sizes[mode][0], config.videoWidth);
            assertEquals(sizes[mode][1], config.videoHeight);
        }
        // In portrait the config's JSON gives width and height swapped, 480 by 640;
        // SCREEN_ORI_LANDSPACE gives 640 as width again.
        org.json.JSONObject portrait = new org.json.JSONObject(mConfig.toString());
        assertEquals(480, portrait.getInt("width"));
        assertEquals(640, portrait.getInt("height"));
        mConfig.screenOri = VHLivePushFormat.SCREEN_ORI_LANDSPACE;
        assertEquals(640, new org.json.JSONObject(mConfig.toString()).getInt("width"));
    }
}
