package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import torriVex.TorriVex;

/** J19: an empty online profile opens the login form; a valid entry is stored and logs in. */
public class LoginFormTest {

    @Test
    public void loginFormStoresTheProfileAndLogsIn() throws Exception {
        Online.start(new String[0]);
        Online.register("alice", "secret1");
        Emulator.press(Emulator.FIRE);
        Online.waitForPage(16);
        Emulator.press(Emulator.FIRE);
        Online.submit("alice", "abc");
        assertTrue(Online.waitForDialog(32).startsWith("Name or password is not valid"));
        assertEquals("......", GameCanvas.profileNames[0]);

        Emulator.press(Emulator.FIRE);
        Online.submit("Alice", "secret1");
        assertEquals("alice", GameCanvas.profileNames[0]);
        assertEquals("secret1", GameCanvas.profileDescriptions[0]);
        Online.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.midlet.display.getCurrent() == TorriVex.game;
            }
        });
        Emulator.press(Emulator.FIRE);
        Online.home();
        assertEquals("Logged in", GameCanvas.menuLabels[2][0]);
        assertTrue(ClientState.active);
    }
}
