package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J20: an unknown name is offered an account; yes twice registers it and logs in. */
public class AccountTest {

    @Test
    public void unknownUserCreatesAnAccountAndLogsIn() throws Exception {
        // a single-player game left during its first battle
        Emulator.newProfile("ada");
        Emulator.startMission(2);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.playUntil(4, false, 30000));
        Emulator.quitGame();
        Online.start(new String[0]);
        // slot 1 holds the single-player profile: alice logs in from slot 2
        Emulator.press(Emulator.FIRE);
        Online.waitForPage(16);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Online.submit("alice", "secret1");
        Online.backOnCanvas();
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals("'alice' does not exist. Create a new account?", Online.waitForDialog(26));
        Online.answer(true);
        assertEquals("Use these details?\nName: alice\nPassword: secret1", Online.waitForDialog(27));
        Online.answer(true);
        Online.waitForPage(2);
        assertEquals("Logged in\n\nPlayers online: 1\nBuddies online: 0", Online.waitForDialog(0));
        // the home page's menu is painted over the title demo: its frame's left edge
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.pixel(124, 150) == 0xffffff;
            }
        }, 3000));
        // the stand-in holds the account now
        assertEquals(103, Online.register("alice", "other"));
    }
}
