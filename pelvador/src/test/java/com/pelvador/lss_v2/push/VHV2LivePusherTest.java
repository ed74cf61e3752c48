/*
 * Checks VHV2LivePusher, built by VHV2PusherFactory, against the engine object it holds in
 * mLivePusher, which records what it is given in public fields and keeps the observer it was
 * handed. Every observer callback is written into mSeen as a short string, so each test asserts on
 * an ordered list. The tests cover licence checks, push start with its argument and dispatch
 * errors, pause and resume messages to the room, forwarding of statuses and statistics, video
 * quality mapping, device calls up to release, and log entries on the test server. Some tests play
 * engine events by calling the engine's observer directly; others wait for the server round trip.
 */
package com.pelvador.lss_v2.push;

import static com.pelvador.framework.TestEnv.ROOM;
import static com.pelvador.framework.TestEnv.TOKEN;
import static com.pelvador.framework.TestEnv.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.SurfaceView;

import com.pelvador.framework.TestEnv;
import com.pelvador.lss_v2.VHV2LiveDef;
import com.pelvador.server.ApiServer;
import com.tencent.live2.V2TXLiveDef;
import com.tencent.live2.V2TXLivePusher;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VHV2LivePusherTest {

    /**
     * A CopyOnWriteArrayList, so the test thread can read it while callbacks on other threads add
     * to it.
     */
    private final List<String> mSeen = new CopyOnWriteArrayList<>();
    private IVHV2Pusher mPusher;
    private V2TXLivePusher mEngine;

    @Before
    public void setUp() throws Exception {
        TestEnv.startServer();
        mPusher = VHV2PusherFactory.newPusher(RuntimeEnvironment.getApplication(), VHV2LiveDef.VHV2LiveBaseType.TXLIVE_TYPE);
        mEngine = ReflectionHelpers.getField(mPusher, "mLivePusher");
        mPusher.setObserver(new VHV2PusherObserver() {
            @Override
            public void onCaptureFirstVideoFrame() {
                mSeen.add("first video");
            }

            @Override
            public void onCaptureFirstAudioFrame() {
                mSeen.add("first audio");
            }

            @Override
            public void onGLContextCreated() {
            }

            @Override
            public void onMicrophoneVolumeUpdate(int volume) {
            }

            @Override
            public void onGLContextDestroyed() {
            }

            @Override
            public void onError(int code, String message) {
                mSeen.add("error " + code);
            }

            @Override
            public void onWarning(int code, String message) {
            }

            @Override
            public void onPushStatusUpdate(VHV2LiveDef.VHV2LivePushStatus status, String message) {
                // The status name loses its "VHV2LivePushStatus_" prefix, so a connect error with
                // message m is recorded as "ConnectError:m".
                mSeen.add(status.name().replace("VHV2LivePushStatus_", "") + ":" + message);
            }

            @Override
            public void onStatisticsUpdate(VHV2LiveDef.VHV2LivePusherStatistics statistics) {
                // The fields are joined with no separator, so values 1 to 9 read "stats
                // 123456789".
                mSeen.add("stats " + statistics.appCpu + statistics.systemCpu + statistics.width + statistics.height
                        + statistics.fps + statistics.videoBitrate + statistics.audioBitrate + statistics.rtt + statistics.netSpeed);
            }
        });
    }

    @Test
    public void onlyTheLiteAVTypeMakesAPusher() {
        assertTrue(mPusher instanceof VHV2LivePusher);
        // Type 2 yields no pusher.
        assertNull(VHV2PusherFactory.newPusher(RuntimeEnvironment.getApplication(), 2));
    }

    @Test
    public void theRefusedLicenceStopsEveryPush() {
        // A null or empty licence URL or key is refused with error 1002 before the looper is run.
        mPusher.authentication(null, "key");
        mPusher.authentication("", "key");
        mPusher.authentication("https://licence", "");
        assertEquals(List.of("error 1002", "error 1002", "error 1002"), mSeen);
        mPusher.authentication("https://licence", "key");
        // With full arguments the check completes only once the main looper runs, and it adds one
        // more error whose code is not 0.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, mSeen.size());
        assertTrue(mSeen.get(3), mSeen.get(3).startsWith("error ") && !mSeen.get(3).equals("error 0"));
        // After a refused licence, each push call returns -5.
        assertEquals(-5, mPusher.startPush(ROOM, TOKEN));
        assertEquals(-5, mPusher.pausePush());
        assertEquals(-5, mPusher.resumePush());
        assertEquals(-5, mPusher.stopPush());
    }

    @Test
    public void startPushDispatchesToTheEngine() throws Exception {
        // Argument errors return -2 and report 1003 for the room and 1004 for the token.
        assertEquals(-2, mPusher.startPush("", TOKEN));
        assertEquals(-2, mPusher.startPush(ROOM, ""));
        assertEquals(List.of("error 1003", "error 1004"), mSeen);
        // A return of 0 only means the dispatch was sent; the engine's refusal arrives later as
        // error -5.
        assertEquals(0, mPusher.startPush(ROOM, TOKEN));
        // the engine has no licence and refuses with -5
        await(() -> mSeen.contains("error -5"));
        // The URL handed to the engine is rtmp and ends in /live/ followed by the room.
        assertTrue(mEngine.url, mEngine.url.matches("rtmp://.*/live/" + ROOM));

        // The server refuses this token, and its message comes back as a ConnectError status.
        mPusher.startPush(ROOM, "refused");
        await(() -> mSeen.contains("ConnectError:room " + ROOM + " refused this token"));
        TestEnv.noServer();
        mPusher.startPush(ROOM, TOKEN);
        await(() -> mSeen.size() == 4);
        assertTrue(mSeen.get(3), mSeen.get(3).startsWith("ConnectError:"));
    }

    @Test
    public void pauseAndResumeTellTheRoom() throws Exception {
        // before any push, resume starts one with the stored room and token
        TestEnv.noServer();
        mPusher.startPush(ROOM, TOKEN);
        // The failed dispatch gives exactly one entry.
        await(() -> mSeen.size() == 1);
        TestEnv.startServer();
        TestEnv.Messages messages = new TestEnv.Messages().join();
        // With no push started, resumePush starts one with the room and token of the earlier call.
        mPusher.resumePush();
        await(() -> mSeen.contains("error -5"));

        // Pausing mutes both engine streams and sends live_over; resuming unmutes them and sends
        // live_start.
        mPusher.pausePush();
        assertTrue(mEngine.audioPaused && mEngine.videoPaused);
        await(() -> messages.has("live_over"));
        mPusher.resumePush();
        assertFalse(mEngine.audioPaused || mEngine.videoPaused);
        await(() -> messages.has("live_start"));
        // The last two entries are the PAUSE and RESUME statuses with the pusher's fixed texts.
        assertEquals(List.of("PAUSE:暂停推流", "RESUME:恢复推流"), mSeen.subList(mSeen.size() - 2, mSeen.size()));
        // Messages to the room are sent with the event service_room.
        assertTrue(messages.lines.get(0).contains("\"event\":\"service_room\""));
    }

    @Test
    public void theEnginesStatusesAndStatistics() {
        for (V2TXLiveDef.V2TXLivePushStatus status : V2TXLiveDef.V2TXLivePushStatus.values()) {
            // Each engine status is sent with an empty message and null extra info.
            mEngine.observer.onPushStatusUpdate(status, "", null);
        }
        // Only three statuses reach the observer, each with the pusher's own text in place of the
        // empty message; the rest add nothing.
        assertEquals(List.of("Disconnected:网络异常，推流线路已断开", "ConnectSuccess:推流线路链接成功",
                "Reconnecting:网络异常，正常尝试重新推流"), mSeen);
        V2TXLiveDef.V2TXLivePusherStatistics statistics = new V2TXLiveDef.V2TXLivePusherStatistics();
        statistics.appCpu = 1;
        statistics.systemCpu = 2;
        statistics.width = 3;
        statistics.height = 4;
        statistics.fps = 5;
        statistics.videoBitrate = 6;
        statistics.audioBitrate = 7;
        statistics.rtt = 8;
        statistics.netSpeed = 9;
        mEngine.observer.onStatisticsUpdate(statistics);
        // Index 3 follows the three status entries.
        assertEquals("stats 123456789", mSeen.get(3));
    }

    @Test
    public void videoQualityInBothForms() throws Exception {
        // init sets the resolution mode that the following setVideoQuality sends.
        mPusher.init(VHV2LiveDef.VHV2LiveVideoResolutionMode.VHV2LiveVideoResolutionMode_Landscape);
        mPusher.setVideoQuality(new VHV2LiveDef.VHV2LiveVideoEncoderParam(
                VHV2LiveDef.VHV2LiveVideoResolution.VHV2LiveVideoResolution_960x540, 0, 0, 0));
        V2TXLiveDef.V2TXLiveVideoEncoderParam param = mEngine.videoQuality;
        assertEquals(V2TXLiveDef.V2TXLiveVideoResolution.V2TXLiveVideoResolution960x540, param.videoResolution);
        assertEquals(V2TXLiveDef.V2TXLiveVideoResolutionMode.V2TXLiveVideoResolutionModeLandscape, param.videoResolutionMode);
        // With zero fps and bitrates, 960x540 gets 15 fps, a minimum of 800 and a bitrate of 1500.
        assertEquals(15, param.videoFps);
        assertEquals(800, param.minVideoBitrate);
        assertEquals(1500, param.videoBitrate);
        mPusher.init(VHV2LiveDef.VHV2LiveVideoResolutionMode.VHV2LiveVideoResolutionMode_Portrait);
        mPusher.setVideoQuality(new VHV2LiveDef.VHV2LiveVideoEncoderParam(
                VHV2LiveDef.VHV2LiveVideoResolution.VHV2LiveVideoResolution_1280x720, 30, 2000, 900));
        assertEquals(V2TXLiveDef.V2TXLiveVideoResolutionMode.V2TXLiveVideoResolutionModePortrait, mEngine.videoQuality.videoResolutionMode);
        // Non-zero values pass through, so the bitrate stays 2000.
        assertEquals(2000, mEngine.videoQuality.videoBitrate);

        // The numeric form reaches the engine as a JSON string under the property
        // setVideoQualityEx, with resolutionMode taken from the last init.
        assertEquals(0, mPusher.setVideoQuality(1280, 720, 15, 1500, 800));
        JSONObject quality = new JSONObject((String) mEngine.properties.get("setVideoQualityEx"));
        assertEquals(1, quality.getInt("resolutionMode"));
        assertEquals(1280, quality.getInt("videoWidth"));
        assertEquals(720, quality.getInt("videoHeight"));
        assertEquals(15, quality.getInt("videoFps"));
        assertEquals(1500, quality.getInt("videoBitrate"));
        assertEquals(800, quality.getInt("minVideoBitrate"));
    }

    @Test
    public void theDevicesReachTheEngineUntilRelease() {
        SurfaceView view = new SurfaceView(RuntimeEnvironment.getApplication());
        Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        mPusher.setRenderView(view);
        mPusher.startCamera(true);
        mPusher.startMicrophone();
        // Starting the camera and then the microphone gives the two first-frame callbacks in that
        // order.
        assertEquals(List.of("first video", "first audio"), mSeen);
        assertTrue(mEngine.camera && mEngine.frontCamera && mEngine.microphone);
        mPusher.startVirtualCamera(image);
        assertSame(image, mEngine.virtualCamera);
        // Switching the camera ends the virtual camera and selects the back camera.
        mPusher.switchCamera(false);
        assertTrue(mEngine.camera && !mEngine.frontCamera && mEngine.virtualCamera == null);
        mPusher.stopMicrophone();
        assertFalse(mEngine.microphone);
        mPusher.setRenderMirror(true);
        // Mirroring the render also turns on encoder mirroring.
        assertEquals(V2TXLiveDef.V2TXLiveMirrorType.V2TXLiveMirrorTypeEnable, mEngine.renderMirror);
        assertTrue(mEngine.encoderMirror);
        mPusher.setRenderFillMode(VHV2LiveDef.VHV2LiveFillMode.VHV2LiveFillMode_Fit);
        assertEquals(V2TXLiveDef.V2TXLiveFillMode.V2TXLiveFillModeFit, mEngine.fillMode);
        mPusher.setRenderRotation(VHV2LiveDef.VHV2LiveRotation.VHV2LiveRotation270);
        assertEquals(V2TXLiveDef.V2TXLiveRotation.V2TXLiveRotation270, mEngine.rotation);
        mPusher.setCameraFocusPosition(10, 20);
        // A focus position turns autofocus off and stores the point.
        assertFalse(mEngine.getDeviceManager().autoFocus);
        assertEquals(20, mEngine.getDeviceManager().focusY);
        assertTrue(mPusher.enableCameraTorch(true));
        assertTrue(mEngine.getDeviceManager().torch);
        // The engine reports a maximum zoom of 5.
        assertEquals(5f, mPusher.getCameraZoomMaxRatio(), 0f);
        mPusher.setCameraZoomRatio(0.5f);
        assertEquals(0.5f, mEngine.getDeviceManager().zoomRatio, 0f);
        mPusher.setWatermark(image, 0.1f, 0.1f, 0.2f);
        assertSame(image, mEngine.watermark);

        // After release the camera is off, isPushing returns -1 and the maximum zoom falls to 1.
        mPusher.release();
        assertFalse(mEngine.camera);
        assertEquals(-1, mPusher.isPushing());
        assertEquals(1f, mPusher.getCameraZoomMaxRatio(), 0f);
    }

    @Test
    public void initAndLiveEventsReachTheLogRoute() throws Exception {
        mPusher.init(VHV2LiveDef.VHV2LiveVideoResolutionMode.VHV2LiveVideoResolutionMode_Portrait);
        // Waits until the server's log list holds an entry with each of the two keys, in any
        // order.
        mPusher.startPush(ROOM, TOKEN);
        await(() -> ApiServer.LOGS.stream().anyMatch(log -> log.contains("\"key\":\"113113\""))
                && ApiServer.LOGS.stream().anyMatch(log -> log.contains("\"key\":\"102002\"")));
    }
}
