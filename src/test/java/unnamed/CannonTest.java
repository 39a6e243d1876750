package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import torriVex.TorriVex;

/** J9: cannons are bought with money inside the own walls; the turn ends on 'Done placing' or on no money. */
public class CannonTest {

    /** Waits for the game loop to mark the cursor's spot as free or taken. */
    private static boolean fits(final boolean free) {
        return Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.cursor.fits == free;
            }
        }, 2000);
    }

    @Test
    public void fireBuysACannonTheCursorStaysHomeAndTheTurnEndsWithoutMoney() {
        Emulator.newProfile("cora");
        Emulator.startMission(2);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitState(2, 10000));
        final GameCanvas game = TorriVex.game;
        // runMatchLogic shows the buy menu after it sets state 2
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return game.messageLines.size() > 0;
            }
        }, 2000));
        assertEquals(50, GameCanvas.money);
        assertEquals("Cannon", game.messageLines.elementAt(0));
        Emulator.press(Emulator.FIRE);
        assertEquals(1, GameCanvas.unitList.size());
        assertEquals(25, GameCanvas.money);
        Tower cannon = (Tower) GameCanvas.unitList.elementAt(0);
        assertTrue(game.isBlocked((byte) (cannon.posX >> 3), (byte) (cannon.posY >> 3)));
        // the same spot is taken now
        Emulator.press(Emulator.FIRE);
        assertEquals(1, GameCanvas.unitList.size());
        // with 25 $ the next affordable item is 'Done placing', then the cannon again
        Emulator.press(Emulator.GAME_A);
        assertEquals("Done placing", game.messageLines.elementAt(0));
        Emulator.press(Emulator.GAME_A);
        assertEquals(0, game.costIndex);
        // the cursor does not leave the own area
        for (int i = 0; i < 40; i++) Emulator.press(Emulator.UP);
        assertEquals(GameCanvas.areaMinYPx, GameCanvas.cursor.posY);
        assertTrue(fits(false));
        while (GameCanvas.cursor.posY < cannon.posY + 16) Emulator.press(Emulator.DOWN);
        assertTrue(fits(true));
        Emulator.press(Emulator.FIRE);
        assertEquals(0, GameCanvas.money);
        assertEquals(2, GameCanvas.unitList.size());
        assertTrue(Emulator.waitState(12, 5000));
    }
}
