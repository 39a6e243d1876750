/*
 * Starts the game in the emulator and checks that within 10000 of waiting it runs in mode 0, with
 * the menu's labels set and a dialog line height above zero.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void startShowsTheMainMenuOverTheDemo() {
        GameCanvas game = Emulator.game();
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.gameMode == 0 && GameCanvas.running;
            }
        }, 10000));
        assertEquals("Multiplayer", GameCanvas.menuLabels[0][1]);
        assertTrue(game.dialog.getLineHeight() > 0);
    }
}
