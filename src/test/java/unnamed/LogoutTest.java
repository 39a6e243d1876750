package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** J30: back on the online home asks to log out; yes ends the session and the wait. */
public class LogoutTest {

    @Test
    public void logoutEndsTheSession() throws Exception {
        GameCanvas game = Online.start(new String[0]);
        Online.register("alice", "secret1");
        Online.logIn("alice", "secret1");
        Online.home();
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals("Really log out?", Online.waitForDialog(41));
        Online.answer(false);
        Emulator.press(Emulator.RIGHT_SOFT);
        Online.waitForDialog(41);
        Online.answer(true);
        Online.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return !GameCanvas.isLoggedIn;
            }
        });
        assertEquals(0, GameCanvas.gameMode);
        // the "logging out" bar is gone
        assertEquals(0, GameCanvas.pendingRequest);
        assertFalse(ClientState.active);
        assertEquals(105, new OperationRequest(Online.url(), game.connector.sessionKey, (byte) 0).execute());
    }
}
