/*
 * Drives the online buddy page through the emulator against a local GameServer: it seeds a score
 * for bobby, registers and logs in alice, opens the buddy list from the home menu, tries an
 * unknown name and then adds bobby, opens bobby's scores and finally removes him. Each step waits
 * for the canvas to show the server's answer before checking it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import torriVex.TorriVex;

/** J28: buddy list, adding (unknown name, then a player), the buddy's scores, removing. */
public class BuddyTest {

    /**
     * Waits for mode 19 with dialog kind 6 and exactly count buddy names; checking the length
     * keeps it from returning on the previous list while the reply is still on its way.
     */
    static void buddyList(final int count) {
        Online.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.gameMode == 19 && GameCanvas.currentDialog != null && GameCanvas.currentDialog.kind == 6
                        && TorriVex.game.buddyNames != null && TorriVex.game.buddyNames.length == count;
            }
        });
    }

    @Test
    public void addShowScoresAndRemoveABuddy() throws Exception {
        GameCanvas game = Online.start(new String[0]);
        // The score gives bobby a row in the single-player table, which the scores page later
        // shows as 5000 at level 3.
        Online.score("bobby", "TorriVex-single", 5000);
        Online.register("alice", "secret1");
        Online.logIn("alice", "secret1");
        Online.home();
        for (int i = 0; i < 3; i++) Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        buddyList(0);
        assertEquals("Your buddy list is empty.", GameCanvas.currentDialog.text);

        // carl has no account, so the add is refused and dialog 40 offers another try before bobby
        // is entered.
        Emulator.press(Emulator.LEFT_SOFT);
        Online.submit("carl", null);
        assertEquals("'carl'  does not exist. Try again?", Online.waitForDialog(40));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.press(Emulator.LEFT_SOFT);
        Online.submit("bobby", null);
        buddyList(1);
        assertArrayEquals(new String[] {"bobby"}, game.buddyNames);
        // Only bit value 2 of bobby's flags is checked; the other bits may hold anything.
        assertEquals(2, game.buddyFlags[0] & 2);

        // FIRE on the buddy opens page 20, whose first entry lists that buddy's scores as dialog
        // 8.
        Emulator.press(Emulator.FIRE);
        Online.waitForPage(20);
        Emulator.press(Emulator.FIRE);
        assertEquals("1. bobby - 5000 Lvl 3\n", Online.waitForDialog(8));

        Emulator.press(Emulator.RIGHT_SOFT);
        Online.waitForPage(20);
        // Two steps down from the first entry of page 20 reach the remove entry, whose prompt
        // carries the name on its second line.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals("Remove this buddy?\nbobby", Online.waitForDialog(7));
        Online.answer(true);
        buddyList(0);
    }
}
