/*
 * Starts mission 2 for a new profile and checks three things: the in-game menu pauses and resumes,
 * the right soft key toggles the status overlay, and Quit asks for confirmation before leaving.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J14: the in-game menu pauses and closes, the status key toggles the overlay, Quit asks and leaves. */
public class MenuTest {

    @Test
    public void menuPausesStatusTogglesAndQuitLeavesAfterYes() {
        Emulator.newProfile("max");
        Emulator.startMission(2);
        // The left soft key opens the menu, mode 11, and pauses play.
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(11, GameCanvas.gameMode);
        assertTrue(GameCanvas.paused);
        assertEquals(2, GameCanvas.menuLabels[11].length);
        // Pressed again, it closes the menu to mode 33 and resumes play.
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(33, GameCanvas.gameMode);
        assertFalse(GameCanvas.paused);
        // The right soft key toggles between mode 33 and the overlay, mode 34.
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(34, GameCanvas.gameMode);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(33, GameCanvas.gameMode);

        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.press(Emulator.FIRE);
        assertEquals("Really quit the game?", GameCanvas.currentDialog.text);
        // Confirming the question sets gameState to 1; quitGame then tidies up.
        Emulator.press(Emulator.FIRE);
        assertEquals(1, GameCanvas.gameState);
        Emulator.quitGame();
    }
}
