/*
 * Checks that hiding the game canvas behind another screen stops the game loop and showing it
 * resumes it, first at the menu and then during play. The show helper switches the display and
 * polls GameCanvas.running until it matches. currentTime stands for the frame clock: if it stays
 * the same the loop is stopped, and if it changes the loop runs.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import torriVex.TorriVex;

/** J5: the game stops while the canvas is hidden (a call, another screen) and runs on when shown. */
public class PauseTest {

    private static void show(Displayable screen, final boolean running) {
        // After setting the screen, it waits up to three seconds for the loop's running flag to
        // reach the expected value.
        GameCanvas.midlet.display.setCurrent(screen);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.running == running;
            }
        }, 3000));
    }

    @Test
    public void hidingStopsTheLoopAndDuringPlayOpensThePausedGameMenu() {
        GameCanvas game = Emulator.game();
        Form call = new Form("call");
        show(call, false);
        // The clock is sampled after the loop stopped, and must be unchanged 300 ms later.
        final long frame = GameCanvas.currentTime;
        Emulator.sleep(300);
        assertEquals(frame, GameCanvas.currentTime);
        show(game, true);
        // Only a new currentTime shows that frames are produced again; running being true alone
        // would not.
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.currentTime != frame;
            }
        }, 3000));

        // a profile, then single player > start game > new campaign
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        TorriVex.usernameField.setString("anna");
        Emulator.command(TorriVex.okCommand);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        // Hiding must happen during play, which is reached here as mode 33 with state 18.
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.gameMode == 33 && GameCanvas.gameState == 18;
            }
        }, 5000));

        show(call, false);
        // Hiding during play moves to mode 11 and sets both paused flags.
        assertEquals(11, GameCanvas.gameMode);
        assertTrue(GameCanvas.paused && GameCanvas.worldPaused);
        show(game, true);
        // Showing the canvas keeps mode 11, so play does not resume by itself.
        assertEquals(11, GameCanvas.gameMode);
        // LEFT_SOFT in mode 11 returns to mode 33 and clears both flags.
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(33, GameCanvas.gameMode);
        assertFalse(GameCanvas.paused || GameCanvas.worldPaused);
    }
}
