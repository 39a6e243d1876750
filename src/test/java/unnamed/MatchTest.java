package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import torriVex.TorriVex;

/**
 * J26/J27: a Global War match between two instances: the round phases on both, a cannon and its
 * shot reaching the other side, the attack item (demo), chat in game, an idle player warned and
 * kicked, the winners screen.
 */
public class MatchTest {

    static void state(final int s) {
        Online.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.gameState == s;
            }
        }, 40000);
    }

    static boolean wall(byte[][] map, int r, int k) {
        return map[r][k] >= 30 && map[r][k] <= 45;
    }

    /** Fires at a wall of the other player (one owned by player 2) and waits until the shot lands there. */
    static void breach(final Peer bob) {
        byte[][] map = TorriVex.game.tileMap;
        int aim = -1;
        for (int r = 1; r < 49 && aim < 0; r++) for (int k = 1; k < 49; k++)
            if (GameCanvas.mapGrid[r][k] == 2 && wall(map, r, k) && wall(map, r - 1, k) && wall(map, r + 1, k) && !wall(map, r, k - 1) && !wall(map, r, k + 1)) aim = r * 100 + k;
        assertTrue("a wall of player 2", aim > 0);
        final String tile = "tileMap." + aim / 100 + "." + aim % 100;
        GameCanvas.cursor.posX = aim % 100 * 8 + 4;
        GameCanvas.cursor.posY = aim / 100 * 8 + 4;
        Emulator.press(Emulator.FIRE);
        Online.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Integer.parseInt(bob.get(tile)) < 30;
            }
        }, 40000);
    }

    @Test
    public void matchUntilTheIdlePlayerIsKicked() throws Exception {
        final Peer bob = Online.globalWar();
        Emulator.press(Emulator.LEFT_SOFT);
        state(2);
        bob.until("gameState", 2);
        // the items: a cannon for 20, the attack only in the full version
        assertEquals("[Cannon, 20 $]", Peer.value("messageLines"));
        Emulator.press(Emulator.GAME_A);
        Emulator.press(Emulator.GAME_A);
        assertEquals("[Attack, Full version only]", Peer.value("messageLines"));
        Emulator.press(Emulator.FIRE);
        assertEquals(50, GameCanvas.money);
        Emulator.press(Emulator.GAME_A);
        Emulator.press(Emulator.GAME_A);
        Emulator.press(Emulator.FIRE);
        assertEquals(30, GameCanvas.money);

        // in the battle the cannon fires at a wall of the other player; the shot lands there too
        state(4);
        assertTrue(bob.get("cannonsPerPlayer.0").startsWith("[unnamed.Tower@"));
        breach(bob);

        // chat in game: the canned "Good luck!"
        Emulator.press(Emulator.LEFT_SOFT);
        Online.waitForPage(31);
        Emulator.press(Emulator.FIRE);
        Online.waitForDialog(10);
        Emulator.press(Emulator.FIRE);
        Online.waitForDialog(11);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        bob.until("chatLines.0", "Good luck!");

        // a typed message from the other player
        bob.press(Emulator.LEFT_SOFT);
        bob.online("waitForPage 31");
        bob.press(Emulator.FIRE);
        bob.online("waitForDialog 10");
        bob.press(Emulator.FIRE);
        bob.online("waitForDialog 11");
        bob.press(Emulator.FIRE);
        bob.online("submit Hi! null");
        Online.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Peer.value("chatLines.1").equals("Hi!");
            }
        });

        // the other phone goes silent: warned, kicked, the winner shown
        bob.stop();
        Online.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.currentDialog != null && GameCanvas.currentDialog.kind == 31;
            }
        }, 90000);
        assertEquals("No move from bobby\nfor 60 seconds!\nWait or kick the player?", GameCanvas.currentDialog.text);
        Online.answer(false);
        Online.waitFor(new Emulator.Condition() {
            public boolean holds() {
                if (GameCanvas.currentDialog != null && GameCanvas.currentDialog.kind == 29) return true;
                Emulator.press(Emulator.FIRE);
                return false;
            }
        });
        assertTrue(GameCanvas.currentDialog.text.startsWith("Game over\nYou win!\n\n1. alice"));
    }
}
