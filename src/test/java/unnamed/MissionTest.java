/*
 * Creates a profile, which lands on the mission page, and checks that both continue entries there
 * show the full-version notice and start nothing. It then starts the tutorial from the first entry
 * and follows its hint dialogs into castle selection on map 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import torriVex.TorriVex;

/** J7: the mission page; the continue points are locked in the demo, the tutorial starts with its hints. */
public class MissionTest {

    @Test
    public void continuePointsAreLockedAndTheTutorialStartsWithHints() {
        Emulator.newProfile("mona");
        GameCanvas game = TorriVex.game;
        // A new profile lands on the mission page, mode 14, with entry 0 highlighted.
        assertEquals(14, GameCanvas.gameMode);
        assertEquals("Start at level 1", game.messageLines.elementAt(0));
        assertEquals("with in-game help", game.messageLines.elementAt(1));
        // Two DOWN presses reach entry 2, and the one after reaches entry 3; both are locked.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        assertEquals("Full version only", game.messageLines.elementAt(0));
        Emulator.press(Emulator.FIRE);
        assertEquals("Only in the full version.", GameCanvas.currentDialog.text);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals("Only in the full version.", GameCanvas.currentDialog.text);
        Emulator.press(Emulator.FIRE);
        assertEquals(14, GameCanvas.gameMode);
        // The notices leave the page and gameState unchanged, so no mission started.
        assertEquals(0, GameCanvas.gameState);

        // From entry 3, three UP presses return to entry 0, the tutorial.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        // Autoplay starts asynchronously, so this polls for up to 10 seconds.
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.autoPlay;
            }
        }, 10000));
        // The tutorial runs as a bonus round on stage 1, map 1, in state 18.
        assertEquals(18, GameCanvas.gameState);
        assertTrue(GameCanvas.bonusRound);
        assertEquals(1, GameCanvas.stageIndex);
        assertEquals(1, GameCanvas.mapNumber);
        assertTrue(GameCanvas.currentDialog.text.startsWith("Welcome to TorriVex!"));
        Emulator.press(Emulator.FIRE);
        assertTrue(GameCanvas.currentDialog.text.startsWith("Each siege has three phases"));
        Emulator.press(Emulator.FIRE);
        // Skipping the countdown moves play to state 1, where the castle hint appears.
        Emulator.endCountdown();
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.gameState == 1 && GameCanvas.autoPlay;
            }
        }, 5000));
        assertTrue(GameCanvas.currentDialog.text.startsWith("Choose your home castle"));
        // castles of map 1_1 (tiles 20..23) for the one player
        assertEquals(5, GameCanvas.castles.size());
        assertEquals(1, GameCanvas.missionType);
    }
}
