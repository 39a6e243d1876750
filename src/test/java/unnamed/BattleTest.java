package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import torriVex.TorriVex;

/** J10: the crosshair moves, FIRE sends a shell from the cannon, a hit sinks the ship and ends the battle. */
public class BattleTest {

    @Test
    public void aShellOnTheShipsCentreSinksItAndTheBattleCeases() {
        Emulator.newProfile("bert");
        Emulator.startMission(2);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitState(2, 10000));
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.GAME_A);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.playUntil(4, false, 20000));
        GameCanvas game = TorriVex.game;
        assertEquals("Fire!", game.messageLines.elementAt(0));
        // the crosshair moves on while the key is held
        final int x = GameCanvas.cursor.posX;
        game.keyPressed(Emulator.RIGHT);
        boolean moved = Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.cursor.posX > x + 8;
            }
        }, 3000);
        game.keyReleased(Emulator.RIGHT);
        assertTrue(moved);

        Bomb ship = (Bomb) GameCanvas.armies.elementAt(0);
        assertEquals(1, GameCanvas.armies.size());
        GameCanvas.cursor.posX = ship.left + ship.width / 2;
        GameCanvas.cursor.posY = ship.top + ship.height / 2;
        Emulator.press(Emulator.FIRE);
        Tower cannon = (Tower) GameCanvas.unitList.elementAt(0);
        assertTrue(cannon.shot.leader.visible);
        assertTrue(Emulator.waitState(19, 10000));
        assertTrue(ship.killed);
        assertEquals(0, GameCanvas.alarmCounter);
        // centre hit 150 and sinking 100; two damage shows the big explosion
        assertEquals(250, game.scores[0]);
        boolean sunk = false;
        for (int i = 0; i < GameCanvas.cannons.length; i++) {
            sunk |= GameCanvas.cannons[i].active && GameCanvas.cannons[i].kind == 6;
        }
        assertTrue(sunk);
        assertEquals("Cease fire!", game.messageLines.elementAt(0));
    }
}
