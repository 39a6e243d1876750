/*
 * Drives one game, set up once in the repair phase, through checks of its rule methods: each test
 * sets cells and counters directly and reads what the game computes. All tests share the static
 * game, the home castle and the GameCanvas fields, so tests write back the collision cells they
 * touch. The fixed name order runs the z test, which sinks the last ship and changes the game
 * state, after all the others.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import torriVex.TorriVex;

/**
 * The rules the rounds rest on, on map 1_1 in the repair phase of the first siege: enclosure,
 * territory score, piece fit, hits and damage, path finding and the mission goals.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {

    static GameCanvas game;
    static Castle home;

    @BeforeClass
    public static void repairPhase() {
        // Each test below relies on this setup; if playUntil does not reach state 3 within the
        // 30000 limit, the whole class fails here.
        Emulator.newProfile("rolf");
        Emulator.startMission(2);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.playUntil(3, false, 30000));
        GameCanvas.clockSeconds = 999;
        game = TorriVex.game;
        home = GameCanvas.selectedCastle;
    }

    private static boolean enclosed() {
        game.countCastles();
        // Both parts must hold: exactly one castle counted as enclosed, and a tile inside the ring
        // marked as own territory.
        return GameCanvas.enclosedCastles == 1 && game.getCellType(home.tileX + 1, home.tileY + 2) == GameCanvas.ownTerritoryCode;
    }

    @Test
    public void breachesOpenTheAreaAndAClosingWallClaimsItAgain() {
        game.rebuildTerritory();
        assertTrue(enclosed());
        // The ring runs from tileX - 3 to tileX + 4, so its inside spans columns tileX - 2 to
        // tileX + 3, six tiles wide.
        int[][] gaps = {{home.tileX - 3, home.tileY}, {home.tileX + 4, home.tileY - 3}};
        for (int i = 0; i < gaps.length; i++) {
            // a side gap and a corner gap (the fill goes diagonally too) both open the ring
            game.setCellType(gaps[i][0], gaps[i][1], (byte) 1);
            game.rebuildTerritory();
            assertFalse(enclosed());
            // Once the area is open, the inside tile reads 1, the same type written into the gap.
            assertEquals(1, game.getCellType(home.tileX + 1, home.tileY + 2));
            game.setCellType(gaps[i][0], gaps[i][1], (byte) 30);
            // Only highlightReachable, started from the closing cell, is called here, not
            // rebuildTerritory, and it must be enough to claim the area again.
            game.highlightReachable(gaps[i][0], gaps[i][1], (byte) 0, (byte) 0);
            assertTrue(enclosed());
        }
        // 6 x 6 tiles inside the ring give 5 points each, the castle 20 $
        assertEquals(36, game.countOwnTiles());
        // Score and money are read first, so only the amounts added by scoreTerritory are checked.
        int score = game.scores[0], money = GameCanvas.money;
        game.scoreTerritory();
        assertEquals(score + 180, game.scores[0]);
        assertEquals(money + 20, GameCanvas.money);
        // a wall with no wall beside it is cleared when the next round starts, the ring stays
        game.setCellType(home.tileX + 8, home.tileY, (byte) 30);
        game.filterSingleWalls(1);
        assertEquals(1, game.getCellType(home.tileX + 8, home.tileY));
        // A ring cell keeps type 30 after the filter.
        assertEquals(30, game.getCellType(home.tileX - 3, home.tileY));
    }

    private static boolean fits(int col, int row) {
        // The cursor works in pixels: 8 per tile, so column 10 becomes posX 80.
        GameCanvas.cursor.posX = col * 8;
        GameCanvas.cursor.posY = row * 8;
        GameCanvas.cursor.update();
        return GameCanvas.cursor.fits;
    }

    @Test
    public void aPieceFitsOnFreeOwnLandOnly() {
        GameCanvas.localPlayer = 0;
        GameCanvas.difficulty = 0;
        // Two free cells pass, one to the right of the ring and one inside it; the ring cell, the
        // cell at tileX + 1, tileY + 1 and the map corner fail.
        assertTrue(fits(home.tileX + 6, home.tileY));
        assertTrue(fits(home.tileX + 2, home.tileY + 2));
        assertFalse(fits(home.tileX - 3, home.tileY));
        assertFalse(fits(home.tileX + 1, home.tileY + 1));
        assertFalse(fits(0, 0));
        // The collision grid is indexed by row, then column; the cell is set back to 0 so later
        // tests see it free.
        GameCanvas.collisionGrid[home.tileY][home.tileX + 6] = 82;
        assertFalse(fits(home.tileX + 6, home.tileY));
        GameCanvas.collisionGrid[home.tileY][home.tileX + 6] = 0;
    }

    @Test
    public void zShipsTakeDamageAndCastlesAndCannonsFall() {
        Bomb ship = (Bomb) GameCanvas.armies.elementAt(0);
        int score = game.scores[0];
        int ships = GameCanvas.alarmCounter;
        // A hit near the corner is not fatal: one health is left and the ship burns.
        ship.onTouch(ship.left + 1, ship.top + 1);
        assertEquals(1, ship.health);
        assertTrue(ship.burning);
        // a centre hit: 150 points and 2 damage; the last ship sunk ceases fire
        ship.onTouch(ship.left + 16, ship.top + 15);
        assertTrue(ship.killed);
        assertFalse(ship.enabled);
        assertEquals(ships - 1, GameCanvas.alarmCounter);
        // Both hits together give 250; with the centre hit's 150, the corner hit gave 100.
        assertEquals(score + 250, game.scores[0]);
        assertEquals(19, GameCanvas.gameState);

        // A new cannon survives two countDown calls and is destroyed by the third.
        Tower cannon = new Tower(game, home.x + 40, home.y, (byte) 0, (byte) 1);
        cannon.countDown();
        cannon.countDown();
        assertFalse(cannon.destroyed);
        cannon.countDown();
        assertTrue(cannon.destroyed);
        Castle castle = (Castle) GameCanvas.castles.elementAt(0);
        // At most 20 ticks, stopping as soon as the castle is captured, so the loop ends even if
        // capture never comes.
        for (int i = 0; i < 20 && !castle.captured; i++) castle.tick();
        assertTrue(castle.captured);
    }

    @Test
    public void gruntsFindAWayAroundWallsButNotIntoTheRing() {
        Walker grunt = new Walker((home.tileX + 6) * 8, home.tileY * 8, game, (byte) 1);
        byte[] path = grunt.findPath((byte) (home.tileX + 6), (byte) home.tileY, (byte) (home.tileX - 5), (byte) home.tileY);
        assertNotNull(path);
        // The path holds x, y byte pairs, hence the step of 2; no tile on it may have a type from
        // 30 to 45.
        for (int i = 0; i < path.length; i += 2) {
            int cell = game.getCellType(path[i], path[i + 1]);
            assertTrue(cell < 30 || cell > 45);
        }
        assertEquals(home.tileX - 5, path[path.length - 2]);
        // A goal inside the closed ring has no path at all.
        assertNull(grunt.findPath((byte) (home.tileX + 6), (byte) home.tileY, (byte) (home.tileX + 1), (byte) (home.tileY + 2)));
        GameCanvas.collisionGrid[home.tileY][home.tileX + 6] = 0;
    }

    @Test
    public void gruntsSearchTowardTheGoalAndIdleWithoutAWay() {
        // 8 tiles straight down open land: the search keeps to the goal's side, it does not flood
        // the land above first (each tile it looks at gets its steps)
        Walker grunt = new Walker((home.tileX + 6) * 8, home.tileY * 8, game, (byte) 1);
        // Eight tiles straight down give 8 x, y pairs, 16 bytes.
        assertEquals(16, grunt.findPath((byte) (home.tileX + 6), (byte) home.tileY, (byte) (home.tileX + 6), (byte) (home.tileY + 8)).length);
        int looked = 0;
        for (int i = 0; i < grunt.nodeSteps.length; i++) if (grunt.nodeSteps[i] != 0) looked++;
        // The count of inspected tiles goes into the failure message.
        assertTrue(looked + " tiles", looked < 100);
        // the path thread found no way: the grunt goes idle to choose again
        grunt.waypoints = null;
        grunt.pathPending = true;
        grunt.state = 1;
        grunt.update(10);
        assertEquals(4, grunt.state);
        GameCanvas.collisionGrid[home.tileY][home.tileX + 6] = 0;
    }

    @Test
    public void eachGoalTypeCountsItsOwnProgress() {
        // Pairs of goal type and target; each counter starts one short of its target, so only type
        // 5 is reached before the counters are raised.
        int[][] goals = {{1, 3}, {2, 2000}, {3, 60}, {5, 1}};
        for (int i = 0; i < goals.length; i++) {
            GameCanvas.missionType = (byte) goals[i][0];
            GameCanvas.missionTarget = goals[i][1];
            GameCanvas.bonusCount = 2;
            GameCanvas.capturesSoFar = 1999;
            GameCanvas.credits = 59;
            GameCanvas.captureBase = 0;
            assertEquals(goals[i][0] == 5, game.isGoalReached());
            GameCanvas.bonusCount = 3;
            GameCanvas.capturesSoFar = 2000;
            GameCanvas.credits = 60;
            assertTrue(game.isGoalReached());
        }
        // The mission type is put back to 1 for the tests that run later.
        GameCanvas.missionType = 1;
    }
}
