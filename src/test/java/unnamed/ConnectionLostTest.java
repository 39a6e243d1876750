package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** J20: the stand-in stopped shows the problem, then the loss; a restarted one that lost the session offers a retry. */
public class ConnectionLostTest {

    static void restart(int port) throws Exception {
        Online.server.stop();
        Online.server = GameServer.start(port, new String[0]);
        Online.register("alice", "secret1");
    }

    /** From the main menu: the stored profile logs in again. */
    static void logInAgain() {
        Online.profiles();
        Emulator.press(Emulator.FIRE);
        Online.home();
    }

    /** The stand-in restarted under a logged-in phone: the failed connection offers a retry. */
    static void failed(int port) throws Exception {
        restart(port);
        assertEquals("Connection failed.", Online.waitForDialog(0));
        Emulator.press(Emulator.FIRE);
        assertEquals("Try again?", Online.waitForDialog(48));
    }

    @Test
    public void lostConnectionLogsOutAndFailedOneRetries() throws Exception {
        Online.start(new String[0]);
        int port = Online.server.port();
        Online.register("alice", "secret1");
        Online.logIn("alice", "secret1");
        Online.home();
        ClientState.connectionTimeout = 2000;
        Online.server.stop();
        assertEquals("Connection problem.", Online.waitForDialog(0));
        Online.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return "Connection lost.".equals(GameCanvas.currentDialog.text);
            }
        });
        assertEquals(0, GameCanvas.gameMode);

        // a login that cannot reach the stand-in ends on the main menu without "Logging in..."
        Emulator.press(Emulator.FIRE);
        Online.profiles();
        Emulator.press(Emulator.FIRE);
        assertEquals("Connection problem.", Online.waitForDialog(0));
        Online.waitForPage(0);
        assertEquals(0, GameCanvas.pendingRequest);
        assertFalse(GameCanvas.isLoggedIn);

        restart(port);
        Emulator.press(Emulator.FIRE);
        logInAgain();

        // a failed connection: no logs out, yes logs in again
        failed(port);
        Online.answer(false);
        Online.waitForPage(0);
        // the main menu without the Logout key
        assertFalse(GameCanvas.isLoggedIn || GameCanvas.isSessionActive || GameCanvas.isTickRunning);
        logInAgain();
        failed(port);
        Online.answer(true);
        Online.home();
    }
}
