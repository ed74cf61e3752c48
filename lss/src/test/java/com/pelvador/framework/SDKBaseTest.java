/*
 * Runs the SDK against the local API server from TestEnv: dispatch lookups return the server's
 * body only when it answers 200, and the given default otherwise. A service joined twice gets each
 * room message once and stops getting them after leave.
 */
package com.pelvador.framework;

import static com.pelvador.framework.TestEnv.ROOM;
import static com.pelvador.framework.TestEnv.TOKEN;
import static com.pelvador.framework.TestEnv.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SDKBaseTest {

    @Before
    public void setUp() throws Exception {
        // Starts the server only once per JVM, but always re-inits the SDK at it, which undoes a
        // noServer left by an earlier test.
        TestEnv.startServer();
    }

    @Test
    public void dispatchFallsBackToTheDefaultUnlessTheServerAnswers200() throws Exception {
        String address = PelvadorSDK.getInstance().getServerAddress();
        String answer = VHAPI.getDispatchURL(address + "/api/dispatch_play?webinar_id=" + ROOM, "default");
        assertTrue(answer, answer.contains("\"480p\"") && answer.contains("/live_480p/" + ROOM));
        assertEquals("default", VHAPI.getDispatchURL(address + "/api/dispatch_play?webinar_id=nobody", "default"));
        // The SDK now points at a port with no listener, so the request fails and the default
        // comes back.
        TestEnv.noServer();
        assertEquals("default", VHAPI.getDispatchURL(PelvadorSDK.getInstance().getServerAddress() + "/api/dispatch_play", "default"));
    }

    @Test
    public void aServiceJoinedTwiceGetsEachMessageOnceAndNoneAfterLeave() throws Exception {
        TestEnv.Messages messages = new TestEnv.Messages().join();
        // A second join of the same service, after the one inside join(); the single line counted
        // below shows that delivery is not doubled.
        PelvadorSDK.getInstance().join(messages);
        TestEnv.settle();
        VHAPI.sendMsg("{\"n\":1}", TOKEN, "first", ROOM, null);
        await(() -> messages.has("first"));
        TestEnv.settle();
        assertEquals(1, messages.lines.size());
        assertEquals("{\"event\":\"first\",\"data\":{\"n\":1},\"room\":\"" + ROOM + "\"}", messages.lines.get(0));

        PelvadorSDK.getInstance().leave(messages);
        // The other service is joined after leave and is awaited, so by the time it has "second",
        // the left service would have had it too.
        TestEnv.Messages other = new TestEnv.Messages().join();
        VHAPI.sendMsg("", TOKEN, "second", ROOM, null);
        await(() -> other.has("second"));
        TestEnv.settle();
        assertEquals(1, messages.lines.size());
    }
}
