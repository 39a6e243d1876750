/*
 * Checks castle choice at the start of mission 2: the cursor starts on the castle at castleIndex,
 * RIGHT and LEFT step between castles owned by localPlayerNo, and FIRE confirms one. Once state 2
 * is reached, the test checks that a wall ring now surrounds the chosen castle, that the castle is
 * marked enclosed and counted, and where the cannon cursor starts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import torriVex.TorriVex;

/** J8: the arrows cycle the own castles, FIRE picks one and the wall ring builds itself around it. */
public class CastleTest {

    @Test
    public void arrowsCycleFirePicksAndTheRingEnclosesTheHomeCastle() {
        Emulator.newProfile("carla");
        Emulator.startMission(2);
        Castle first = (Castle) GameCanvas.castles.elementAt(GameCanvas.castleIndex);
        assertEquals(first.x, GameCanvas.cursor.posX);
        Emulator.press(Emulator.RIGHT);
        Castle next = (Castle) GameCanvas.castles.elementAt(GameCanvas.castleIndex);
        assertNotSame(first, next);
        assertEquals(GameCanvas.localPlayerNo, next.playerNo);
        assertEquals(next.y, GameCanvas.cursor.posY);
        Emulator.press(Emulator.LEFT);
        assertSame(first, GameCanvas.castles.elementAt(GameCanvas.castleIndex));
        // home is asserted to be next, so this DOWN press does not move the choice away from it.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitState(2, 10000));
        Castle home = GameCanvas.selectedCastle;
        assertSame(next, home);
        GameCanvas game = TorriVex.game;
        // With i from -3 to 4 the four edges cover an 8 by 8 tile square; with tileX 10 the ring
        // spans columns 7 to 14, and the castle's tile sits three tiles in from the top left
        // corner.
        for (int i = -3; i <= 4; i++) {
            assertEquals(30, game.getCellType(home.tileX + i, home.tileY - 3));
            assertEquals(30, game.getCellType(home.tileX + i, home.tileY + 4));
            assertEquals(30, game.getCellType(home.tileX - 3, home.tileY + i));
            assertEquals(30, game.getCellType(home.tileX + 4, home.tileY + i));
        }
        // Inside the ring the castle's own tile holds the territory code, not the wall type 30.
        assertEquals(GameCanvas.ownTerritoryCode, game.getCellType(home.tileX, home.tileY));
        assertTrue(home.enclosed);
        assertEquals(1, GameCanvas.enclosedCastles);
        // the cannon cursor starts beside the home castle
        assertEquals(home.x - 16, GameCanvas.cursor.posX);
    }
}
