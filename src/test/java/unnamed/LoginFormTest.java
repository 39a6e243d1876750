package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J19: an empty online profile opens the login form; a too-short name is refused at login, a
 * too-short password by the form; Edit replaces the profile; a valid entry is stored and logs in.
 */
public class LoginFormTest {

    @Test
    public void loginFormStoresTheProfileAndLogsIn() throws Exception {
        Online.start(new String[0]);
        Online.register("alice", "secret1");
        Online.logIn("al", "secret1");
        assertEquals("Name 'al' is not valid. Try again?", Online.waitForDialog(24));
        Emulator.press(Emulator.FIRE);
        Online.waitForPage(1);

        Emulator.press(Emulator.FIRE);
        Online.waitForPage(16);
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals("Replace this profile?", Online.waitForDialog(4));
        Online.answer(true);
        Online.submit("alice", "abc");
        assertTrue(Online.waitForDialog(32).startsWith("Name or password is not valid"));
        assertEquals("al", GameCanvas.profileNames[0]);

        Emulator.press(Emulator.FIRE);
        Online.submit("Alice", "wrong12");
        Online.backOnCanvas();
        Emulator.press(Emulator.FIRE);
        // a wrong password: OK goes back, where Edit changes it
        assertEquals("'alice' could not log in. Try again?", Online.waitForDialog(25));
        Online.profiles();
        Emulator.press(Emulator.LEFT_SOFT);
        Online.waitForDialog(4);
        Online.answer(true);
        Online.submit("Alice", "secret1");
        assertEquals("alice", GameCanvas.profileNames[0]);
        assertEquals("secret1", GameCanvas.profilePasswords[0]);
        Online.backOnCanvas();
        Emulator.press(Emulator.FIRE);
        Online.home();
        assertEquals("Logged in", GameCanvas.menuLabels[2][0]);
        assertTrue(ClientState.active);
    }
}
