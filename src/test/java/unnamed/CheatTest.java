/*
 * Sets up the cheat profile, checks that confirming its slot turns cheatEnabled on, then plays
 * mission 2 and calls each of the nine cheat entries. Each call is followed by an assertion on the
 * value it changes. Entries 2 and 7 run before the battle, while the rest run once battle state 4
 * is reached, because they act on the cannon, ships, clock and goal.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import torriVex.TorriVex;

/** J17: the cheat profile's in-game menu and what each of its nine entries does. */
public class CheatTest {

    @Test
    public void eachCheatEntryDoesWhatItSays() {
        // This profile name turns the first slot into the cheat slot checked below.
        Emulator.newProfile("bdytumulto");
        // the FIRE that closed the notice left the slot selected on page 15
        assertEquals(15, GameCanvas.gameMode);
        assertEquals("[Ch3AT0R!]", GameCanvas.profileNames[0]);
        Emulator.press(Emulator.FIRE);
        assertTrue(GameCanvas.cheatEnabled);
        Emulator.startMission(2);
        GameCanvas game = TorriVex.game;
        // Entry 2 lifts the money from the starting 50 to 550.
        Emulator.cheat(2);
        assertEquals(550, GameCanvas.money);
        Emulator.cheat(7);
        assertEquals(5000, game.scores[0]);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitState(2, 10000));
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.playUntil(4, true, 20000));
        int seconds = GameCanvas.clockSeconds;
        // At least 49 seconds rather than exactly, since the clock may also tick on its own
        // between the two reads.
        Emulator.cheat(3);
        assertTrue(GameCanvas.clockSeconds >= seconds + 49);
        Tower cannon = (Tower) GameCanvas.unitList.elementAt(0);
        // Entry 6 toggles the shell's speed divisor: 50 becomes 5, and a second call restores 50.
        Emulator.cheat(6);
        assertEquals(5, cannon.shot.leader.speedDivisor);
        Emulator.cheat(6);
        assertEquals(50, cannon.shot.leader.speedDivisor);
        int ships = GameCanvas.armies.size();
        Emulator.cheat(4);
        assertTrue(GameCanvas.armies.size() > ships);
        // Entry 9 puts every ship, including those added by entry 4, into state 3.
        Emulator.cheat(9);
        for (int i = 0; i < GameCanvas.armies.size(); i++) {
            assertEquals(3, ((Bomb) GameCanvas.armies.elementAt(i)).state);
        }
        // Three bonuses alone meet the goal; entry 5 then makes isGoalReached false again.
        GameCanvas.bonusCount = 3;
        assertTrue(game.isGoalReached());
        Emulator.cheat(5);
        assertFalse(game.isGoalReached());
        Emulator.cheat(1);
        assertTrue(Emulator.waitState(11, 3000));
        assertTrue(Emulator.playUntil(3, false, 20000));
        // Entry 8 sets state 32, and the game then runs on to state 1 of the next stage, index 2.
        Emulator.cheat(8);
        assertEquals(32, GameCanvas.gameState);
        assertTrue(Emulator.playUntil(1, false, 30000));
        assertEquals(2, GameCanvas.stageIndex);
    }
}
