/*
 * Plays a single-player mission through the Emulator helpers and checks what each ending leads to.
 * The mission's goal is three sieges, which is followed by the next stage on its own map, and then
 * a round where a breach costs the game and produces a high-score entry. All checks read the
 * static GameCanvas state that the game loop changes between the playUntil and waitFor calls. The
 * steps therefore follow the game's own order of states.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import torriVex.TorriVex;

/** J12: survived sieges go on, a met goal gives the next stage and map, a lost round ends the game. */
public class OutcomeTest {

    @Test
    public void threeSiegesAccomplishTheMissionThenABreachDefeats() throws Exception {
        Emulator.newProfile("otto");
        Emulator.startMission(2);
        // Type 1 with target 3 matches the three survived sieges that bonusCount must reach below.
        assertEquals(1, GameCanvas.missionType);
        assertEquals(3, GameCanvas.missionTarget);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.playUntil(31, false, 30000));
        assertTrue(TorriVex.game.messageLines.elementAt(0).toString().startsWith("You survived siege 1"));
        // The doubled timeout lets the remaining sieges run until the goal is met.
        assertTrue(Emulator.playUntil(32, false, 60000));
        assertEquals(3, GameCanvas.bonusCount);
        assertEquals("Mission accomplished!", TorriVex.game.messageLines.elementAt(0));
        // the bonus round, then level 2 on map 2 with its own goal
        assertTrue(Emulator.playUntil(1, false, 30000));
        assertEquals(2, GameCanvas.stageIndex);
        assertEquals(2, GameCanvas.mapNumber);
        assertEquals(2, GameCanvas.missionType);
        assertEquals(2000, GameCanvas.missionTarget);

        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.playUntil(4, false, 30000));
        // a ship's shell lands on the wall ring beside the castle
        Castle home = GameCanvas.selectedCastle;
        // The first army's shot is re-aimed at the centre of the tile three columns left of the
        // castle. For example, tileX 10 gives pixel (10-3)*8+4 = 60.
        Follower shell = ((Bomb) GameCanvas.armies.elementAt(0)).shot.leader;
        shell.setTarget((home.tileX - 3) * 8 + 4, home.tileY * 8 + 4);
        // updateUnit is called directly so the shell hits now, and the cell can be checked right
        // away.
        TorriVex.game.updateUnit(shell);
        assertEquals(1, TorriVex.game.getCellType(home.tileX - 3, home.tileY));
        // The score is read before the round ends, because the final dialog must start with this
        // number.
        int score = TorriVex.game.scores[0];
        assertTrue(Emulator.playUntil(30, false, 30000));
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                if (GameCanvas.autoPlay && GameCanvas.currentDialog.text.indexOf("Points") > 0) return true;
                // Ending the countdown whenever more than a second is left keeps the wait short.
                // The wait succeeds once autoPlay runs and the dialog mentions Points.
                if (GameCanvas.clockSeconds > 1) Emulator.endCountdown();
                return false;
            }
        }, 20000));
        assertTrue(GameCanvas.currentDialog.text.startsWith(score + " Points !\nNew highscore! Rank"));
        // the entry leaves the frame timing alone
        assertFalse(GameCanvas.noSleep);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitState(0, 5000));
        Online.waitForPage(0);
        // The store is opened without creating it, so the game must already have written it. Its
        // records are joined as text to find the name.
        RecordStore store = RecordStore.openRecordStore("highscores_sp", false);
        String saved = "";
        for (int i = 1; i <= store.getNumRecords(); i++) saved += new String(store.getRecord(i));
        store.closeRecordStore();
        assertTrue(saved.indexOf("otto") >= 0);
    }
}
