/*
 * Drives VHScreenRecordService under Robolectric through its binder and reads the results only
 * from the broadcasts it sends, each reduced to a "state:msg" string. setUp starts the test
 * server, builds and binds the service, and makes a MediaProjection from a proxy binder. The tests
 * then take a push through start, a repeated start, stop, restart and destroy, and check which
 * inputs and failures are broadcast as errors. Internal fields, such as the pusher's captures, are
 * reached by reflection to draw on the virtual display and to break the microphone.
 */
package com.pelvador.lss.push;

import static com.pelvador.framework.TestEnv.ROOM;
import static com.pelvador.framework.TestEnv.TOKEN;
import static com.pelvador.framework.TestEnv.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.hardware.display.VirtualDisplay;
import android.media.AudioRecord;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.view.Surface;

import com.pelvador.framework.TestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VHScreenRecordServiceTest {

    private TestEnv.Receiver mReceiver;
    private ServiceController<VHScreenRecordService> mController;
    private VHScreenRecordService mService;
    private MediaProjection mProjection;
    private VHLivePushConfig mConfig;

    @Before
    public void setUp() throws Exception {
        TestEnv.startServer();
        TestEnv.microphone((byte) 1);
        mController = Robolectric.buildService(VHScreenRecordService.class).create();
        mService = ((VHScreenRecordService.ScreenRecordServiceBinder) mController.get().onBind(new Intent())).getService();
        // a projection that the system granted
        IMediaProjection granted = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class[]{IMediaProjection.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? true : null);
        mProjection = new MediaProjection(RuntimeEnvironment.getApplication(), granted);
        mConfig = new VHLivePushConfig(VHLivePushFormat.PUSH_MODE_HD);
        // Hard is set here, and the first test checks that start changes this same config object
        // to soft.
        mConfig.encodeType = VHLivePushFormat.ENCODE_TYPE_HARD;
        mReceiver = new TestEnv.Receiver().start();
    }

    /** The broadcasts so far, as "state:msg". */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (VHScreenRecordService.BROADCAST_ACTION.equals(intent.getAction())) {
                // A missing state reads as -1 and a missing msg prints as null, so "0:null" is
                // state 0 without text, while "2:" carries an empty msg.
                states.add(intent.getIntExtra("state", -1) + ":" + intent.getStringExtra("msg"));
            }
        }
        return states;
    }

    private void drawScreen() {
        // Reaches the virtual display through the service's livePusher and its video capture.
        // Locking and posting an empty canvas on its surface sends one image to the capture's
        // reader.
        Object capture = ReflectionHelpers.getField(ReflectionHelpers.getField(mService, "livePusher"), "mVideoCapture");
        Surface screen = ((VirtualDisplay) ReflectionHelpers.getField(capture, "mVirtualDisplay")).getSurface();
        Canvas canvas = screen.lockCanvas(null);
        screen.unlockCanvasAndPost(canvas);
    }

    @Test
    public void startPushesTheScreenUntilStop() throws Exception {
        TestEnv.Messages messages = new TestEnv.Messages().join();
        mService.start(ROOM, TOKEN, mConfig, mProjection);
        await(() -> states().contains("0:null"));
        // Exactly these two broadcasts, in this order, before any stop.
        assertEquals(List.of("2:", "0:null"), states());
        assertEquals(VHLivePushFormat.ENCODE_TYPE_SOFT, mConfig.encodeType);
        await(() -> messages.has("live_start"));
        drawScreen();
        await(() -> !mReceiver.video.isEmpty());
        // The frame that arrives has the NV21 size of 640x480: 640*480*3/2 = 460800 bytes.
        assertEquals(640 * 480 * 3 / 2, mReceiver.video.get(0).length);

        mService.start(ROOM, TOKEN, mConfig, mProjection);
        TestEnv.settle();
        // A start while already pushing adds no broadcast.
        assertEquals(2, states().size());

        mService.stop();
        assertEquals("1:null", states().get(2));
        await(() -> messages.has("live_over"));
        // The second stop adds nothing, and the count stays at three.
        mService.stop();
        assertEquals(3, states().size());

        mService.start(ROOM, TOKEN, mConfig, mProjection);
        await(() -> states().size() == 5);
        // Destroying the service after the restart broadcasts "1:null" just as stop does, so
        // entries three to five repeat the first push's sequence.
        mController.destroy();
        assertEquals(List.of("2:", "0:null", "1:null"), states().subList(3, 6));
    }

    @Test
    public void errorsAreBroadcast() throws Exception {
        // An empty room or a null token returns without any broadcast.
        mService.start("", TOKEN, mConfig, mProjection);
        mService.start(ROOM, null, mConfig, mProjection);
        TestEnv.settle();
        assertEquals(List.of(), states());

        // The server rejects the token "refused", and its message is broadcast with state 3 after
        // the usual "2:".
        mService.start(ROOM, "refused", mConfig, mProjection);
        await(() -> states().size() == 2);
        assertEquals(List.of("2:", "3:room " + ROOM + " refused this token"), states());

        // a microphone that won't record (what a denied permission leaves) stops the screen capture too
        Object pusher = ReflectionHelpers.getField(mService, "livePusher");
        // Marking the audio capture's AudioRecord as uninitialized through its mState field makes
        // the audio start fail after the video start has succeeded.
        ReflectionHelpers.setField(ReflectionHelpers.getField(ReflectionHelpers.getField(pusher, "mAudioCapture"), "mAudioRecorder"),
                "mState", AudioRecord.STATE_UNINITIALIZED);
        mService.start(ROOM, TOKEN, mConfig, mProjection);
        await(() -> states().size() == 4);
        assertEquals("3:音频集采启动失败！", states().get(3));
        // After the failed audio start, the screen capture is left STOPED rather than STARTED.
        assertEquals(IVHLivePusher.Status.STOPED, ReflectionHelpers.getField(ReflectionHelpers.getField(pusher, "mVideoCapture"), "mStatus"));

        // With no server the dispatch fails on the network, and its fixed message is broadcast
        // with state 3.
        TestEnv.noServer();
        mService.start(ROOM, TOKEN, mConfig, mProjection);
        await(() -> states().size() == 6);
        assertEquals("3:error network,please try later！", states().get(5));
    }
}
