/*
 * Plays the room end to end under Robolectric. In setUp, the engine's push instance publishes to
 * the room on the local server, and a player is built with a video view, an audio player and a
 * listener that logs events as "code:extra" and errors as "error N". The tests check the order of
 * events on start and on resolution change, NV21 frames reaching the renderer as I420, PCM
 * reaching the shadowed AudioTrack, pause, resume and stop, room messages turned into events,
 * connect errors and the mapping of audio formats. tearDown releases the player and stops
 * publishing.
 */
package com.pelvador.lss.play;

import static com.pelvador.framework.TestEnv.ROOM;
import static com.pelvador.framework.TestEnv.TOKEN;
import static com.pelvador.framework.TestEnv.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioTrack;

import com.pelvador.framework.TestEnv;
import com.pelvador.framework.VHAPI;
import com.pelvador.jni.PelvadorLiveApi;
import com.pelvador.lss.play.impl.VHAudioPlayer;
import com.pelvador.lss.play.impl.VHVideoPlayerView;
import com.pelvador.lss.push.VHLivePushConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class VHLivePlayerTest {

    /**
     * Listener output in arrival order; index() compares positions in it.
     */
    private final List<String> mEvents = new CopyOnWriteArrayList<>();
    private final List<byte[]> mWritten = new CopyOnWriteArrayList<>();
    private final List<AudioFormat> mFormats = new CopyOnWriteArrayList<>();
    /**
     * Records each buffer and format written to any AudioTrack; it is removed in tearDown so it
     * does not carry into the next test.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener mTrack = (track, data, format) -> {
        mWritten.add(data);
        mFormats.add(format);
    };
    private final PelvadorLiveApi mPublisher = PelvadorLiveApi.getPushInstance();
    private VHVideoPlayerView mView;
    private VHAudioPlayer mAudio;
    private VHLivePlayer mPlayer;

    @Before
    public void setUp() throws Exception {
        TestEnv.startServer();
        ShadowAudioTrack.addAudioDataListener(mTrack);
        mView = new VHVideoPlayerView(RuntimeEnvironment.getApplication());
        mAudio = new VHAudioPlayer();
        mPlayer = new VHLivePlayer.Builder().videoPlayer(mView).aideoPlayer(mAudio).reconnectTimes(3)
                .listener(new VHPlayerListener() {
                    @Override
                    public void onEvent(int code, String extra) {
                        mEvents.add(code + ":" + extra);
                    }

                    @Override
                    public void onError(int error, String msg) {
                        mEvents.add("error " + error);
                    }
                }).build();
        // Publishing with no observer gives each test a room stream to play.
        mPublisher.AddPushObs(null);
        mPublisher.SetParam(new VHLivePushConfig(1).toString(), 0);
        mPublisher.StartPublish("rtmp://host/live/" + ROOM);
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(mTrack);
        mPlayer.release();
        mPublisher.StopPublish();
    }

    /**
     * Matches any event with this code, whatever its extra.
     */
    private boolean has(int code) {
        return mEvents.stream().anyMatch(event -> event.startsWith(code + ":"));
    }

    /**
     * Returns -1 when the event is absent.
     */
    private int index(String event) {
        return mEvents.indexOf(event);
    }

    /**
     * Returns once STARTED is logged and the server has opened a new message stream, so room
     * messages sent afterwards reach the player.
     */
    private void play() throws Exception {
        Set<Object> streams = TestEnv.streams();
        mPlayer.start(ROOM, TOKEN);
        await(() -> has(IVHLivePlayer.EVENT_STATUS_STARTED));
        TestEnv.awaitStream(streams);
    }

    @Test
    public void startPlaysWhatIsPublishedToTheRoom() throws Exception {
        play();
        int list = index(IVHLivePlayer.EVENT_DPI_LIST + ":[\"same\",\"720p\",\"480p\",\"360p\",\"a\"]");
        assertTrue(mEvents.toString(), list >= 0 && list < index(IVHLivePlayer.EVENT_DPI_CHANGED + ":same"));
        assertTrue(index(IVHLivePlayer.EVENT_DPI_CHANGED + ":same") < index(IVHLivePlayer.EVENT_STATUS_STARTED + ":"));
        await(() -> mView.isReady() && mAudio.isReady());
        // The reconnectTimes(3) given to the builder reached the player's field.
        assertEquals(3, (int) ReflectionHelpers.getField(mPlayer, "mReconnectTimes"));

        // a 640x480 NV21 frame reaches the view as I420
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        // Luma is all 50 and each chroma pair is V=10 then U=20, the NV21 interleaving.
        Arrays.fill(nv21, 0, 640 * 480, (byte) 50);
        for (int i = 640 * 480; i < nv21.length; i += 2) {
            nv21[i] = 10;
            nv21[i + 1] = 20;
        }
        // The asserts below read the renderer straight after the push, with no wait.
        mPublisher.PushVideoData(nv21, nv21.length);
        Object renderer = ReflectionHelpers.getField(mView, "mRenderer");
        ByteBuffer u = ReflectionHelpers.getField(renderer, "mU");
        ByteBuffer v = ReflectionHelpers.getField(renderer, "mV");
        assertEquals(50, ((ByteBuffer) ReflectionHelpers.getField(renderer, "mY")).get(640 * 480 - 1));
        // U's first byte is 20 and V's last, at 640*480/4-1 = 76799, is 10, so the interleaved
        // pairs were split into separate planes.
        assertEquals(20, u.get(0));
        assertEquals(10, v.get(640 * 480 / 4 - 1));

        byte[] pcm = {1, 2, 3, 4};
        mPublisher.PushAudioData(pcm, pcm.length);
        // The four bytes reach the track unchanged, as 16 kHz mono 16-bit.
        assertArrayEquals(pcm, mWritten.get(0));
        assertEquals(16000, mFormats.get(0).getSampleRate());
        assertEquals(AudioFormat.CHANNEL_OUT_MONO, mFormats.get(0).getChannelMask());
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, mFormats.get(0).getEncoding());
    }

    @Test
    public void setDPIRestartsOnTheNewResolution() throws Exception {
        play();
        // the crop choice is not listed and plays "same"; a listed one chosen after it plays
        String[][] choices = {{IVHLivePlayer.DPI_HD, "480p"}, {IVHLivePlayer.DPI_CROP, "same"}, {IVHLivePlayer.DPI_HD, "480p"}};
        for (String[] choice : choices) {
            // Clearing first means the indexes only see this switch: STOPED, then DPI_CHANGED with
            // the expected name, then STARTED.
            mEvents.clear();
            mPlayer.setDPI(choice[0]);
            await(() -> has(IVHLivePlayer.EVENT_STATUS_STARTED));
            int stopped = index(IVHLivePlayer.EVENT_STATUS_STOPED + ":");
            int changed = index(IVHLivePlayer.EVENT_DPI_CHANGED + ":" + choice[1]);
            assertTrue(mEvents.toString(), 0 <= stopped && stopped < changed && changed < index(IVHLivePlayer.EVENT_STATUS_STARTED + ":"));
        }
    }

    @Test
    public void pauseResumeStopAndRelease() throws Exception {
        play();
        mPlayer.pause();
        // pause logs STOPED at once, with no wait, and leaves the player resumable.
        assertTrue(has(IVHLivePlayer.EVENT_STATUS_STOPED));
        assertFalse(mPlayer.isPlaying());
        assertTrue(mPlayer.resumeAble());
        mEvents.clear();
        mPlayer.resume();
        await(() -> has(IVHLivePlayer.EVENT_STATUS_STARTED));
        mPlayer.stop();
        // Unlike pause, stop leaves nothing to resume.
        assertFalse(mPlayer.resumeAble());
        mPlayer.release();
        // Releasing the player also releases its audio player.
        assertFalse(mAudio.isReady());
    }

    @Test
    public void roomMessagesReachTheListener() throws Exception {
        play();
        mEvents.clear();
        // StreamStart's data becomes the extra of EVENT_STREAM_START; StreamOver gives
        // EVENT_STREAM_STOP with an empty extra; StreamConverted makes a playing player change
        // resolution and start again.
        VHAPI.sendMsg("{\"by\":\"host\"}", TOKEN, "StreamStart", ROOM, null);
        await(() -> mEvents.contains(IVHLivePlayer.EVENT_STREAM_START + ":{\"by\":\"host\"}"));
        VHAPI.sendMsg("", TOKEN, "StreamOver", ROOM, null);
        await(() -> mEvents.contains(IVHLivePlayer.EVENT_STREAM_STOP + ":"));
        VHAPI.sendMsg("", TOKEN, "StreamConverted", ROOM, null);
        await(() -> has(IVHLivePlayer.EVENT_DPI_CHANGED) && has(IVHLivePlayer.EVENT_STATUS_STARTED));

        // a paused player stays paused
        mPlayer.pause();
        mEvents.clear();
        VHAPI.sendMsg("", TOKEN, "StreamConverted", ROOM, null);
        VHAPI.sendMsg("", TOKEN, "StreamStart", ROOM, null);
        // Once STREAM_START, sent last, has arrived, settle gives half a second more in which no
        // STARTED may appear.
        await(() -> has(IVHLivePlayer.EVENT_STREAM_START));
        TestEnv.settle();
        assertFalse(mEvents.toString(), has(IVHLivePlayer.EVENT_STATUS_STARTED));
        assertFalse(mPlayer.isPlaying());
    }

    @Test
    public void errors() throws Exception {
        // After an empty room, a null token and a token the server refuses, the log holds exactly
        // one entry, ERROR_CONNECT, once the first entry appears.
        mPlayer.start("", TOKEN);
        mPlayer.start(ROOM, null);
        mPlayer.start(ROOM, "refused");
        await(() -> !mEvents.isEmpty());
        assertEquals(List.of("error " + IVHLivePlayer.ERROR_CONNECT), mEvents);
        mEvents.clear();

        TestEnv.noServer();
        // An unreachable server gives ERROR_CONNECT as well.
        mPlayer.start(ROOM, TOKEN);
        await(() -> mEvents.contains("error " + IVHLivePlayer.ERROR_CONNECT));
    }

    @Test
    public void theAudioFormatMapsToTheTrack() throws Exception {
        List<String> inits = new CopyOnWriteArrayList<>();
        IVHAudioPlayer audio = new VHAudioPlayer() {
            @Override
            public boolean init(int sampleRate, int channelConfig, int audioFormat) {
                inits.add(sampleRate + "/" + channelConfig + "/" + audioFormat);
                return super.init(sampleRate, channelConfig, audioFormat);
            }
        };
        // mPlayer is replaced, so tearDown releases this player.
        mPlayer = new VHLivePlayer.Builder().videoPlayer(mView).aideoPlayer(audio).build();
        // Sample format 0 with 2 channels at 44100 Hz maps to 8-bit stereo at 44100 on the track;
        // the default config maps to 16-bit mono at 16000.
        mPublisher.SetParam("{\"width\":320,\"height\":240,\"src_sample_fmt\":0,\"ch_num\":2,\"sample_rate\":44100}", 0);
        mPlayer.start(ROOM, TOKEN);
        // The wrapped init runs once for each start here, so the count separates the two starts.
        await(() -> inits.size() == 1);
        mPlayer.stop();
        mPublisher.SetParam(new VHLivePushConfig().toString(), 0);
        mPlayer.start(ROOM, TOKEN);
        await(() -> inits.size() == 2);
        assertEquals(List.of("44100/" + AudioFormat.CHANNEL_OUT_STEREO + "/" + AudioFormat.ENCODING_PCM_8BIT,
                "16000/" + AudioFormat.CHANNEL_OUT_MONO + "/" + AudioFormat.ENCODING_PCM_16BIT), inits);
    }

    @Test
    public void theViewTakesNoZeroSizeAndNoFrameAfterRelease() {
        // A zero width is refused.
        assertFalse(mView.init(0, 480));
        assertTrue(mView.init(640, 480));
        mView.setDrawMode(IVHVideoPlayer.DRAW_MODE_ASPECTFILL);
        assertEquals(IVHVideoPlayer.DRAW_MODE_ASPECTFILL,
                (int) ReflectionHelpers.getField(ReflectionHelpers.getField(mView, "mRenderer"), "mDrawMode"));
        mView.release();
        // After release, a frame must be taken without throwing; nothing else is checked.
        mView.play(new byte[640 * 480 * 3 / 2]);
    }

    @Test
    public void theFirstWriteStartsTheTrack() {
        assertTrue(mAudio.init(16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT));
        AudioTrack track = ReflectionHelpers.getField(mAudio, "mAudioTrack");
        // After init the track stays stopped; the first play starts it and writes one buffer.
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
        mAudio.play(new byte[4], 4);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        assertEquals(1, mWritten.size());
    }
}
