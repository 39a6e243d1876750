package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import torriVex.TorriVex;

/** Single-player profiles (J6): page 15, the name form and the "profiles" store. */
public class ProfileTest {

    private static final int DOWN = Emulator.DOWN, FIRE = Emulator.FIRE, EDIT = Emulator.LEFT_SOFT;

    /** Opens single player > profiles from the main menu. */
    @Before
    public void atTheProfilePage() {
        Emulator.game();
        for (int i = 0; i < 4 && GameCanvas.gameMode != 0; i++) {
            Emulator.press(Emulator.RIGHT_SOFT);
        }
        assertEquals(0, GameCanvas.gameMode);
        Emulator.press(DOWN);
        Emulator.press(FIRE);
        Emulator.press(DOWN);
        Emulator.press(FIRE);
        assertEquals(15, GameCanvas.gameMode);
    }

    private static void select(int slot) {
        for (int i = 0; i < 4 && GameCanvas.highlightedEntry != slot; i++) {
            Emulator.press(DOWN);
        }
        assertEquals(slot, GameCanvas.highlightedEntry);
    }

    /** Types a name into the shown name form and presses OK. */
    private static void enterName(String name) {
        assertSame(TorriVex.nameForm, GameCanvas.midlet.display.getCurrent());
        TorriVex.usernameField.setString(name);
        Emulator.command(TorriVex.okCommand);
    }

    @Test
    public void anEmptySlotAsksForANameThatIsStoredReadAtTheNextStartAndPlayed() throws Exception {
        select(1);
        assertEquals("1: ......", GameCanvas.menuLabels[15][1]);
        Emulator.press(FIRE);
        enterName("Anna");
        assertEquals(15, GameCanvas.gameMode);
        assertEquals("1: anna", GameCanvas.menuLabels[15][1]);

        GameCanvas.profileNames[0] = "......";
        TorriVex.game.loadProfiles();
        assertEquals("anna", GameCanvas.profileNames[0]);

        // back out and Start game: the new slot is the current one and plays under its name
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(4, GameCanvas.gameMode);
        Emulator.press(FIRE);
        assertEquals(14, GameCanvas.gameMode);
        assertEquals("anna", TorriVex.game.playerName);
        assertFalse(GameCanvas.cheatEnabled);
    }

    @Test
    public void editReplaceCheatAndEmptyNames() throws Exception {
        // the cheat name is renamed and switches the cheat entry of the in-game menu on
        select(2);
        Emulator.press(FIRE);
        enterName("bdytumulto");
        assertEquals("INGAME CHEAT MENU ACTIVATED!", GameCanvas.currentDialog.text);
        Emulator.press(FIRE);
        assertEquals("[Ch3AT0R!]", GameCanvas.profileNames[1]);
        select(2);
        Emulator.press(FIRE);
        assertTrue(GameCanvas.cheatEnabled);
        assertEquals(3, GameCanvas.menuLabels[11].length);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.press(DOWN);
        Emulator.press(FIRE);

        // a used slot without a saved checkpoint is edited in the form
        select(2);
        Emulator.press(EDIT);
        assertEquals("[Ch3AT0R!]", TorriVex.usernameField.getString());
        enterName("Berta");
        assertEquals("berta", GameCanvas.profileNames[1]);

        // with a checkpoint it asks first; Cancel is preselected, Y reopens the form
        GameCanvas.bonusTable[1][0] = 100;
        select(2);
        Emulator.press(EDIT);
        assertEquals(4, GameCanvas.currentDialog.kind);
        assertEquals(2, GameCanvas.dialogMode);
        Emulator.press(FIRE);
        assertNull(GameCanvas.currentDialog);
        assertSame(TorriVex.game, GameCanvas.midlet.display.getCurrent());
        select(2);
        Emulator.press(EDIT);
        Emulator.press(Emulator.LEFT);
        assertEquals(1, GameCanvas.dialogMode);
        Emulator.press(FIRE);
        enterName("carla");
        assertEquals("carla", GameCanvas.profileNames[1]);

        // an empty name is stored as it is and the slot counts as used
        select(3);
        Emulator.press(FIRE);
        enterName("");
        assertEquals("3: ", GameCanvas.menuLabels[15][3]);
        GameCanvas.profileNames[2] = "......";
        TorriVex.game.loadProfiles();
        assertEquals("", GameCanvas.profileNames[2]);
    }
}
