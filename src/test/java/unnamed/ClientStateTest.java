/*
 * Runs PhotonClient and ClientState against a GameServer on a local port, with a RecordingListener
 * turning each callback into text. run calls update the way the game loop does until nothing is
 * queued or in flight, so each test reads the callbacks in the order the queue sent its requests.
 * The tests cover three things: each operation's reply reaching its own callback, transport
 * failures arriving as 202, and the results of polling, both the events it hands on and the state
 * codes it reports.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** ClientState against the stand-in: replies to their callbacks in order, the session key, polling. */
public class ClientStateTest {

    static RecordingListener calls = new RecordingListener();
    static GameServer server;
    static PhotonClient client;

    @BeforeClass
    public static void connect() throws Exception {
        Emulator.game();
        server = GameServer.start(0, new String[0]);
        client = new PhotonClient(GameCanvas.midlet, "cns2://a=torrivex;b=None-DE", null, "Rookie", "Rookie", calls);
        client.setServerUrl(url());
    }

    /**
     * The address uses the port the started server reports.
     */
    static String url() {
        return "http://127.0.0.1:" + server.port() + "/router/";
    }

    /** Runs update until the queue is empty and nothing is in flight; returns the callbacks made. */
    static String run() {
        // The loop also checks sending, because the worker removes a request from outgoing before
        // its callback runs and clears sending only afterwards; stopping on an empty queue alone
        // could miss the last callback.
        do {
            ClientState.update();
            Emulator.sleep(10);
        } while (ClientState.sending || !ClientState.outgoing.isEmpty());
        return calls.take();
    }

    static String poll() {
        // With lastPoll at 0 the POLL_TIME check passes at once, so the next update polls even
        // right after the previous poll.
        ClientState.lastPoll = 0;
        return run();
    }

    static void logIn(String name) {
        client.sendRegister(name, "pw12", null);
        assertEquals("[login 0]", run());
        // Clearing active keeps later updates from polling until a test asks for it.
        ClientState.active = false;
    }

    @Test
    public void eachReplyReachesTheCallbackOfItsOperation() {
        client.sendLogin("zed", "pw12", null);
        // A login for a name not yet registered answers 101; registering then answers 0, and both
        // reach handleReturnCode.
        assertEquals("[login 101]", run());
        client.sendRegister("zed", "pw12", null);
        assertEquals("[login 0]", run());
        assertTrue(ClientState.active);
        // On a 0 reply dispatch copies the new session key into pollRequest, so polls carry the
        // logged-in session.
        assertArrayEquals(client.sessionKey, (byte[]) ClientState.pollRequest.fields.get(ClientState.dataKey));
        ClientState.active = false;

        client.sendPing();
        client.sendGetBuddyList();
        client.sendSetBuddy("nobody", ClientState.buddyAdded);
        client.scoreTable = "hts://TorriVex-single";
        client.sendSubmitScore(700, (byte) 0, new String[] {"2"}, "{cl0}");
        client.sendScoresNearUser("zed", -5, 10, "{p}. {un} - {s} Lvl {cl0}", "", 0);
        client.sendScoresFromRank(1, 10, "{s}", "", 0);
        client.sendLogout();
        // Seven requests queued together come back in queue order, one reply at a time.
        assertEquals("[ping 0, buddies 0 0 [] [], buddy 123 nobody 1 [nobody, 101], status 0 700, "
                + "scores 0 [1. zed - 700 Lvl 2], scores 0 [700], logout 0]", run());
    }

    @Test
    public void transportFailuresReachTheCallbacksAsConnectionProblems() {
        // Nothing answers on port 1, and a null URL fails as well; both reach the callbacks as
        // 202.
        client.setServerUrl("http://127.0.0.1:1/");
        client.sendPing();
        assertEquals("[ping 202]", run());
        client.setServerUrl(null);
        client.sendLogin("zed", "pw12", null);
        assertEquals("[login 202]", run());
        client.setServerUrl(url());
    }

    @Test
    public void pollingHandsOnEventsAndReportsFailures() {
        logIn("yan");
        ClientState.active = true;
        String event = poll();
        assertTrue(event, event.startsWith("[event 50 {Code=50, NumBudOn=0, NumOnline="));
        assertTrue(event, event.endsWith(", Skill=0}]"));
        // The second poll returns nothing, so each event is handed on once.
        assertEquals("[]", poll());

        client.setServerUrl("http://127.0.0.1:1/");
        // The first failure within connectionTimeout reports state 0 with code 42; the next stays
        // silent because pollFailed is set; with the timeout at 0, now - lastAnswer >= 0 holds, so
        // the third poll reports 200 and ends activity.
        assertEquals("[state 0 42]", poll());
        assertEquals("[]", poll());
        ClientState.connectionTimeout = 0;
        assertEquals("[state 200 42]", poll());
        assertFalse(ClientState.active);
        ClientState.connectionTimeout = 10000;

        client.setServerUrl(url());
        // setActive also clears pollFailed and resets lastAnswer, so the failures above do not
        // carry over.
        ClientState.setActive(true);
        // The server does not know this one-byte session key and answers 105, which is not a
        // transport code, so poll takes its last branch: state 202 and inactive.
        ClientState.pollRequest.setField(ClientState.dataKey, new byte[] {1});
        assertEquals("[state 202 105]", poll());
        assertFalse(ClientState.active);
    }
}
