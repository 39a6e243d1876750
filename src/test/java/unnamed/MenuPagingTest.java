package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import torriVex.TorriVex;

/** Moving through the menu pages: selection wrap, soft keys per page, back targets, per-entry rules. */
public class MenuPagingTest {

    private static final int UP = Emulator.UP, DOWN = Emulator.DOWN, FIRE = Emulator.FIRE;

    private static String text(String key) {
        return GameCanvas.strings.translate(key);
    }

    @Test
    public void pagesSoftKeysAndTheMissionEntries() {
        GameCanvas game = Emulator.game();
        // the selection wraps round; the main menu has no soft keys
        Emulator.press(UP);
        assertEquals(5, GameCanvas.highlightedEntry);
        Emulator.press(DOWN);
        assertEquals(1, GameCanvas.highlightedEntry);
        assertFalse(GameCanvas.isConnecting || GameCanvas.isTickRunning);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(0, GameCanvas.gameMode);

        // single player: only Back; the profile page adds Edit on the left
        Emulator.press(DOWN);
        Emulator.press(FIRE);
        assertEquals(4, GameCanvas.gameMode);
        assertTrue(GameCanvas.isTickRunning && !GameCanvas.isConnecting);
        assertEquals(text("BCK"), game.backLabel);
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(4, GameCanvas.gameMode);
        Emulator.press(FIRE);
        assertEquals(15, GameCanvas.gameMode);
        assertTrue(GameCanvas.isConnecting && GameCanvas.isTickRunning);
        assertEquals(text("EDT"), game.statusText);
        Emulator.press(FIRE);
        TorriVex.usernameField.setString("anna");
        Emulator.command(TorriVex.okCommand);

        // the mission page: each entry shows its text, the demo locks the continue entries
        Emulator.press(FIRE);
        assertEquals(14, GameCanvas.gameMode);
        assertEquals(text("SFL"), game.messageLines.elementAt(0));
        Emulator.press(DOWN);
        assertEquals(1, game.messageLines.size());
        Emulator.press(DOWN);
        assertEquals(text("FVO"), game.messageLines.elementAt(0));
        Emulator.press(FIRE);
        assertEquals(text("NAID"), GameCanvas.currentDialog.text);
        Emulator.press(FIRE);
        assertEquals(0, GameCanvas.gameState);
        assertEquals(14, GameCanvas.gameMode);

        // back: mission page -> single player -> main menu
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(4, GameCanvas.gameMode);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(0, GameCanvas.gameMode);
    }
}
