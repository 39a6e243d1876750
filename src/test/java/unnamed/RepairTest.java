/*
 * Breaches a castle's wall ring and closes it again with a placed wall piece before the siege
 * ends. The first army's shell is aimed at the tile three columns left of the castle and updated
 * at once. The test then tries each rotation of the local player's piece. For each filled cell of
 * its 3x3 shape, it moves the cursor so that cell lies over the gap, and presses FIRE once the
 * cursor reports fits. It ends by checking the breached cell, the castle's enclosed flag and its
 * tile's territory code.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import torriVex.TorriVex;

/** J11: a wall piece rotated and placed over the breach closes the ring again, and the siege is survived. */
public class RepairTest {

    @Test
    public void aPieceOverTheBreachKeepsTheCastleEnclosed() {
        Emulator.newProfile("rita");
        Emulator.startMission(2);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.playUntil(4, false, 20000));
        GameCanvas game = TorriVex.game;
        Castle home = GameCanvas.selectedCastle;
        int gapX = home.tileX - 3, gapY = home.tileY;
        Follower shell = ((Bomb) GameCanvas.armies.elementAt(0)).shot.leader;
        shell.setTarget(gapX * 8 + 4, gapY * 8 + 4);
        game.updateUnit(shell);
        assertTrue(Emulator.playUntil(3, false, 20000));
        assertEquals("Go!", game.messageLines.elementAt(0));

        // the TBR setting swaps the keys: FIRE rotates, a game key would place
        GameCanvas.cursorMode = false;
        // With cursorMode false, FIRE rotates the piece, whose rotation index is held in
        // difficulty.
        Emulator.press(Emulator.FIRE);
        assertEquals(1, GameCanvas.difficulty);
        // With cursorMode true, FIRE places the piece and GAME_A rotates it.
        GameCanvas.cursorMode = true;
        boolean placed = false;
        for (int turn = 0; turn < 4 && !placed; turn++) {
            boolean[][] shape = Marker.shapes[GameCanvas.localPlayer][GameCanvas.difficulty];
            for (int row = 0; row < 3 && !placed; row++) {
                for (int col = 0; col < 3 && !placed; col++) {
                    if (!shape[row][col]) continue;
                    // This offsets the cursor by the cell's position in the shape, plus one tile.
                    // For example, gapX 7 and col 2 give posX (7-2+1)*8 = 48.
                    GameCanvas.cursor.posX = (gapX - col + 1) * 8;
                    GameCanvas.cursor.posY = (gapY - row + 1) * 8;
                    // UP then DOWN brings the cursor back to the set position through the game's
                    // own key handling, before fits is read.
                    Emulator.press(Emulator.UP);
                    Emulator.press(Emulator.DOWN);
                    if (GameCanvas.cursor.fits) {
                        Emulator.press(Emulator.FIRE);
                        placed = true;
                    }
                }
            }
            if (!placed) {
                int rotation = GameCanvas.difficulty;
                Emulator.press(Emulator.GAME_A);
                // Each GAME_A press advances the index modulo 4, so four turns try every rotation.
                assertEquals((rotation + 1) % 4, GameCanvas.difficulty);
            }
        }
        assertTrue(placed);
        // The breached cell must now hold cell type 30.
        assertEquals(30, game.getCellType(gapX, gapY));
        assertTrue(Emulator.playUntil(31, false, 20000));
        assertTrue(home.enclosed);
        // The castle's own tile must carry the player's territory code once the siege state is
        // reached.
        assertEquals(GameCanvas.ownTerritoryCode, game.getCellType(home.tileX, home.tileY));
    }
}
