package com.pelvador.framework;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelvador.jni.PelvadorLiveApi;
import com.pelvador.jni.PelvadorLiveObs;
import com.pelvador.jni.VideoInfo;
import com.pelvador.server.ApiServer;

import org.robolectric.shadows.ShadowAudioRecord;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/**
 * The API server stand-in on a free loopback port, and the waits of the tests.
 */
public class TestEnv {

    public static final String ROOM = "room1";
    public static final String TOKEN = "token1";
    public static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();
    private static String sAddress;

    /** Starts the server once and points the SDK at it. */
    public static void startServer() throws Exception {
        if (sAddress == null) {
            int port = freePort();
            ApiServer.main(new String[]{String.valueOf(port), ROOM + "=" + TOKEN});
            sAddress = "http://" + LOOPBACK + ":" + port;
        }
        PelvadorSDK.getInstance().init("app1", sAddress);
    }

    /** The thread of each read of the microphone. */
    public static final List<Thread> READS = new CopyOnWriteArrayList<>();

    /** A microphone that hears the value, a buffer every 20 ms. */
    public static void microphone(byte value) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                READS.add(Thread.currentThread());
                Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, value);
                // a real wait: Robolectric's SystemClock.sleep only moves its clock on
                LockSupport.parkNanos(20_000_000);
                return sizeInBytes;
            }
        });
    }

    /** Points the SDK at a port where nothing answers. */
    public static void noServer() throws Exception {
        PelvadorSDK.getInstance().init("app1", "http://" + LOOPBACK + ":" + freePort());
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /** Runs the main looper, its clock going on, until the condition holds; 20 s at most. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // counted in real sleeps: the tests' clock is Robolectric's
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 2000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** Runs the main looper for half a second, for what must not happen. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** The message streams that the server has open for the room. */
    public static Set<Object> streams() {
        return new HashSet<>(ApiServer.STREAMS.getOrDefault(ROOM, List.of()));
    }

    /** Waits until the server streams the room's messages to a listener that it had not before. */
    public static void awaitStream(Set<Object> before) throws InterruptedException {
        await(() -> !before.containsAll(streams()));
    }

    /** Collects the messages of the room. */
    public static class Messages implements IVHService {
        public final List<String> lines = new CopyOnWriteArrayList<>();

        public Messages join() throws InterruptedException {
            Set<Object> before = streams();
            PelvadorSDK.getInstance().join(this);
            awaitStream(before);
            return this;
        }

        public boolean has(String text) {
            return lines.stream().anyMatch(line -> line.contains(text));
        }

        @Override
        public String getChannelId() {
            return ROOM;
        }

        @Override
        public void onMessage(String msg) {
            lines.add(msg);
        }
    }

    /** Receives the room's stream from the engine's play instance, as a player would. */
    public static class Receiver implements PelvadorLiveObs.LiveCallback {
        public final List<String> events = new CopyOnWriteArrayList<>();
        public final List<byte[]> video = new CopyOnWriteArrayList<>();
        public final List<byte[]> audio = new CopyOnWriteArrayList<>();
        public final List<byte[]> h264 = new CopyOnWriteArrayList<>();

        public Receiver start() {
            PelvadorLiveApi.getPlayInstance().AddPlayerObs(new PelvadorLiveObs(this));
            // no params: the engine decodes nothing for it
            PelvadorLiveApi.getPlayInstance().SetParam("{}", PelvadorLiveApi.LiveCreateType.kLivePlayer.getValue());
            PelvadorLiveApi.getPlayInstance().StartRecv("rtmp://host/live/" + ROOM);
            return this;
        }

        @Override
        public void notifyVideoData(byte[] data) {
            video.add(data);
        }

        @Override
        public int notifyAudioData(byte[] data, int size) {
            audio.add(data);
            return 1;
        }

        @Override
        public void onHardDecodeVideoData(byte[] data, int size, int width, int height, long timestamp) {
            h264.add(data);
        }

        @Override
        public VideoInfo insertHardDecodedData() {
            return null;
        }

        @Override
        public void notifyEvent(int code, String content) {
            events.add(code + ":" + content);
        }
    }
}
