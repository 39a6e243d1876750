package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * J23: two players ask for a ranked duel and are matched; the expected loss is booked at the
 * start, the opponent and its rating shown; when the opponent leaves, the winner's rating change
 * is shown and submitted.
 */
public class RankedTest {

    static String rating(byte[] session, String name) {
        OperationRequest scores = new OperationRequest(Online.url(), session, (byte) 10);
        scores.setField(ClientState.nameKey, name);
        scores.setField(ClientState.tableKey, "hts://TorriVex-multi");
        scores.setField(ClientState.slotKey, new Integer(0));
        scores.setField(ClientState.rowCountKey, new Integer(1));
        scores.setField(ClientState.formatKey, "{s}");
        scores.execute();
        return ((String[]) scores.getField(ClientState.playerNamesKey))[0];
    }

    static void duel() {
        // keys given during a closing transition are undone by the returnToMenu at its end
        Online.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return !GameCanvas.transitionRunning;
            }
        });
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Online.waitForPage(28);
    }

    @Test
    public void matchedDuelThenTheOpponentLeaves() throws Exception {
        Online.start(new String[0]);
        Online.register("alice", "secret1");
        Online.register("bobby", "secret1");
        Online.register("judge", "secret1");
        byte[] judge = Online.session("judge", "secret1");
        Peer bob = new Peer("bob");
        bob.online("logIn bobby secret1");
        bob.online("home");
        Online.logIn("alice", "secret1");
        Online.home();
        duel();
        assertEquals("Looking for an opponent\nPlease wait...", Online.waitForDialog(0));
        // back aborts the request while it waits: the next one waits for another
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.RIGHT_SOFT);
        Online.waitForPage(2);
        bob.press(Emulator.DOWN);
        bob.press(Emulator.FIRE);
        bob.online("waitForDialog 0");
        Emulator.sleep(1500);
        assertEquals("28", bob.get("gameMode"));
        assertEquals(2, GameCanvas.gameMode);
        duel();
        Online.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.currentDialog != null && GameCanvas.currentDialog.text.startsWith("Opponent found:");
            }
        });
        assertEquals("Opponent found:\nbobby - 600", GameCanvas.currentDialog.text);
        // the loss against an equal rating is booked until the match is won: 600 => 588
        Online.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return rating(judge, "alice").equals("588");
            }
        });

        bob.until("gameState", 1);
        bob.until("currentDialog", null);
        bob.press(Emulator.LEFT_SOFT);
        bob.online("waitForPage 31");
        bob.press(Emulator.DOWN);
        bob.press(Emulator.FIRE);
        bob.online("waitForDialog 1");
        bob.online("answer true");
        // the quit alone takes him out of the game
        bob.until("gameMode", 2);
        Online.waitFor(new Emulator.Condition() {
            public boolean holds() {
                if (GameCanvas.currentDialog != null && GameCanvas.currentDialog.kind == 30) return true;
                Emulator.press(Emulator.FIRE);
                return false;
            }
        });
        assertEquals("Game over\nYou win!\n\nLeague\n\nalice: 600 => 612\nbobby: 600 => 588", GameCanvas.currentDialog.text);
        assertEquals("612", rating(judge, "alice"));
        Online.waitFor(new Emulator.Condition() {
            public boolean holds() {
                if (GameCanvas.gameMode == 2 && GameCanvas.currentDialog == null) return true;
                Emulator.press(Emulator.FIRE);
                return false;
            }
        }, 20000);

        // the winner's end leaves the duel: what comes next is no ranked game
        assertFalse(GameCanvas.isAborted);

        // a second duel: each with the rating the first left, after the closing transition
        bob.until("transitionRunning", false);
        bob.press(Emulator.DOWN);
        bob.press(Emulator.FIRE);
        bob.online("waitForDialog 0");
        duel();
        Online.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.currentDialog != null && GameCanvas.currentDialog.text.startsWith("Opponent found:");
            }
        });
        assertEquals("Opponent found:\nbobby - 588", GameCanvas.currentDialog.text);
    }
}
