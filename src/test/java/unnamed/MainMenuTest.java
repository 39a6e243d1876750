/*
 * Drives the real game from its main menu by simulated key presses and checks four offline jobs:
 * buying, settings, highscores and help. Each test restarts the game and checks the shared static
 * GameCanvas state that the presses change. The settings test also reads the "settings" record
 * store directly. UP from entry 1 wraps to entry 5, and DOWN from it moves to entry 2, so the key
 * counts in each test depend on that start.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import torriVex.TorriVex;

/** The offline jobs reached from the main menu: buy (J3), settings (J4), highscores (J15), help (J16). */
public class MainMenuTest {

    /**
     * Short aliases for the emulator key codes; the right soft key serves as Back on every page
     * these tests visit.
     */
    private static final int DOWN = Emulator.DOWN, UP = Emulator.UP, FIRE = Emulator.FIRE, BACK = Emulator.RIGHT_SOFT;

    @Before
    public void atTheMainMenu() {
        // Every test starts from a fresh game, so no mode or highlight carries over from the test
        // before.
        Emulator.game();
        // Mode 0 with entry 1 highlighted is the start that every key sequence below counts from.
        assertEquals(0, GameCanvas.gameMode);
        assertEquals(1, GameCanvas.highlightedEntry);
    }

    private static String text(String key) {
        return GameCanvas.strings.translate(key);
    }

    @Test
    public void buyAsksTheEmulatorToOpenTheShopAndTheDemoStays() {
        // The anonymous listener can only reach a final local, so the texts are collected in a
        // Vector rather than assigned to a variable.
        final Vector messages = new Vector();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.addElement(text);
            }
        });
        // From entry 1, UP wraps to entry 5 and a second UP reaches entry 4, the BUY label checked
        // here.
        assertEquals(text("BUY"), GameCanvas.menuLabels[0][4]);
        Emulator.press(UP);
        Emulator.press(UP);
        Emulator.press(FIRE);
        // The message arrives asynchronously, so this polls for up to 3000 ms instead of checking
        // at once.
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return messages.size() > 0;
            }
        }, 3000));
        // The first message must end with the shop address; the assertion message prints the whole
        // text if it doesn't.
        assertTrue((String) messages.elementAt(0), ((String) messages.elementAt(0)).endsWith("http://mobile-portal.example/wap/index.wml"));
        // Buying only sets buyMode; the game stays on the main menu in mode 0.
        assertTrue(GameCanvas.buyMode);
        assertEquals(0, GameCanvas.gameMode);
    }

    @Test
    public void settingsToggleSoundAndControlsAndAreStoredOnBack() throws Exception {
        // Two DOWN presses take entry 1 to entry 3, which opens the settings page, mode 6.
        Emulator.press(DOWN);
        Emulator.press(DOWN);
        Emulator.press(FIRE);
        assertEquals(6, GameCanvas.gameMode);
        // The current values are remembered so the flips can be checked whatever an earlier run
        // stored.
        byte sound = GameCanvas.soundMode;
        boolean letters = GameCanvas.cursorMode;

        Emulator.press(FIRE);
        // soundMode flips between 0 and 1, so the new value is 1 - sound. For example, sound 0
        // becomes 1 and the label then reads the SND text followed by the ON text.
        assertEquals(1 - sound, GameCanvas.soundMode);
        assertEquals(text("SND") + ": " + text(sound == 0 ? "ON" : "OFF"), GameCanvas.menuLabels[6][1]);
        Emulator.press(DOWN);
        Emulator.press(FIRE);
        // The second entry flips cursorMode, and its label swaps between the two control schemes.
        assertEquals(!letters, GameCanvas.cursorMode);
        assertEquals(text("TBR") + ": " + (letters ? "Cursor,F" : "O,Q"), GameCanvas.menuLabels[6][2]);

        // Back writes both settings before returning to mode 0. Byte 0 of record 1 holds
        // soundMode, and byte 1 is 1 when cursorMode is now true.
        Emulator.press(BACK);
        assertEquals(0, GameCanvas.gameMode);
        RecordStore store = RecordStore.openRecordStore("settings", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(1 - sound, record[0]);
        assertEquals(letters ? 0 : 1, record[1]);

        // the next start reads them back
        GameCanvas.soundMode = sound;
        GameCanvas.cursorMode = letters;
        // With the statics set back to their old values, loadSettings must restore the stored,
        // flipped ones.
        GameCanvas.loadSettings();
        assertEquals(1 - sound, GameCanvas.soundMode);
        assertEquals(!letters, GameCanvas.cursorMode);
    }

    @Test
    public void highscoresShowTheStoredTableWithItsDefaults() {
        Emulator.press(DOWN);
        // DOWN and FIRE open the single player page, mode 4; two more DOWN presses reach its
        // highscore entry.
        Emulator.press(FIRE);
        Emulator.press(DOWN);
        Emulator.press(DOWN);
        Emulator.press(FIRE);
        assertEquals(7, GameCanvas.gameMode);
        assertEquals(3, GameCanvas.currentDialog.kind);
        String[] lines = TorriVex.game.currentLabels;
        assertEquals(10, lines.length);
        assertTrue(lines[0], lines[0].trim().startsWith("1.") && lines[0].endsWith("1000  Amber"));
        assertTrue(lines[9], lines[9].trim().startsWith("10.") && lines[9].endsWith("100  Juniper"));
        // Every row has its dot in the same column as row 1, so rank "1." is padded to line up
        // with "10.".
        for (int i = 1; i < 10; i++) assertEquals(lines[i], lines[0].indexOf('.'), lines[i].indexOf('.'));

        // The first Back only closes the table and returns to mode 4; a second Back reaches the
        // main menu.
        Emulator.press(BACK);
        assertNull(GameCanvas.currentDialog);
        assertEquals(4, GameCanvas.gameMode);
        Emulator.press(BACK);
        assertEquals(0, GameCanvas.gameMode);
    }

    @Test
    public void helpFromTheSingleAndTheMultiplayerMenu() {
        Emulator.press(DOWN);
        Emulator.press(FIRE);
        Emulator.press(UP);
        Emulator.press(FIRE);
        assertEquals(4, GameCanvas.gameMode);
        // Help from the single player page shows one dialog whose text starts with the HSP text,
        // then the KF1 text.
        assertTrue(GameCanvas.currentDialog.text.startsWith(text("HSP") + "\n" + text("KF1")));
        Emulator.press(FIRE);
        assertNull(GameCanvas.currentDialog);
        Emulator.press(BACK);

        // These presses end in mode 1 with the five multiplayer help dialogs queued.
        Emulator.press(FIRE);
        Emulator.press(DOWN);
        Emulator.press(FIRE);
        assertEquals(1, GameCanvas.gameMode);
        String[] first = {"HM1", "GRM", "GRD", "INB", "HM5"};
        for (int i = 0; i < first.length; i++) {
            // The shown dialog still counts in the queue, so the size falls from 5 to 1 as each
            // FIRE closes one. For example, the queue holds 5 while HM1 is shown.
            assertEquals(first.length - i, TorriVex.game.dialogQueue.size());
            assertTrue(GameCanvas.currentDialog.text.startsWith(text(first[i])));
            Emulator.press(FIRE);
        }
        assertNull(GameCanvas.currentDialog);
        Emulator.press(BACK);
        assertEquals(0, GameCanvas.gameMode);
    }
}
