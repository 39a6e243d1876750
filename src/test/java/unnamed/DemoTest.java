/*
 * Plays the demo build through one mission on the shared emulated phone. Each of the four stages
 * is opened and played with the Emulator helpers, which drive the game by key presses and read its
 * static GameCanvas fields. Stage 1 also checks the shop refusals. After stage 4 the end notice is
 * confirmed, and play returns to the main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import torriVex.TorriVex;

/**
 * J18 and J13: the demo sells only the plain cannon and ends after the first map cycle, before
 * the stage 5 checkpoint is saved, so the continue points stay locked.
 */
public class DemoTest {

    @Test
    public void onlyTheCannonIsSoldAndPlayEndsAfterTheFirstMapCycle() {
        Emulator.newProfile("bdytumulto");
        // Entry 4 of menu page 0 already reads "Buy full version" before anything is played.
        assertEquals("Buy full version", GameCanvas.menuLabels[0][4]);
        Emulator.press(Emulator.FIRE);
        Emulator.startMission(2);
        GameCanvas game = TorriVex.game;
        // During the first map cycle, stageIndex and mapNumber both equal the loop counter, so
        // stage n plays map n.
        for (int stage = 1; stage <= 4; stage++) {
            assertEquals(stage, GameCanvas.stageIndex);
            assertEquals(stage, GameCanvas.mapNumber);
            Emulator.press(Emulator.FIRE);
            // waitState confirms dialogs and any open castle choice, so reaching state 2 means the
            // cannon phase is open.
            assertTrue(Emulator.waitState(2, 10000));
            if (stage == 1) {
                Emulator.cheat(2);
                String[] locked = {"Heavy cannon", "Mortar", "Counterattack"};
                // Each GAME_A steps to the next item, whose two message lines show its name and
                // the full-version tag. The first FIRE raises the refusal notice and the second
                // closes it.
                for (int i = 0; i < locked.length; i++) {
                    Emulator.press(Emulator.GAME_A);
                    assertEquals(locked[i], game.messageLines.elementAt(0));
                    assertEquals("Full version only", game.messageLines.elementAt(1));
                    Emulator.press(Emulator.FIRE);
                    assertEquals("Only in the full version.", GameCanvas.currentDialog.text);
                    Emulator.press(Emulator.FIRE);
                }
                // Nothing was bought, so the unit list is still empty.
                assertEquals(0, GameCanvas.unitList.size());
            }
            if (stage == 4) {
                // the demo forces the goal of stage 4
                assertEquals(3, GameCanvas.missionType);
                assertEquals(60, GameCanvas.missionTarget);
            }
            Emulator.cheat(8);
            // Only stages 1 to 3 wait for the next castle choice; after stage 4 the end notice
            // comes instead.
            if (stage < 4) assertTrue(Emulator.playUntil(1, false, 30000));
        }
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // Any countdown above one second is ended on every poll, so the end notice can
                // arrive within the 30-second limit.
                if (GameCanvas.clockSeconds > 1) Emulator.endCountdown();
                return GameCanvas.autoPlay && GameCanvas.currentDialog.kind == 47;
            }
        }, 30000));
        assertTrue(GameCanvas.currentDialog.text.startsWith("This is the end of the demo."));
        assertEquals(5, GameCanvas.stageIndex);
        // stageIndex has moved on to 5, yet the first bonusTable entry is still 0.
        assertEquals(0, GameCanvas.bonusTable[0][0]);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // Confirming the notice must lead to mode 0, state 0 within five seconds.
                return GameCanvas.gameMode == 0 && GameCanvas.gameState == 0;
            }
        }, 5000));
    }
}
