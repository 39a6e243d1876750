package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import torriVex.TorriVex;

/**
 * J26: a match into its second round, where the walls still have their owner; a ring breached
 * and not repaired leaves its player without an enclosed castle: defeated, the other one wins.
 */
public class DefeatTest {

    static void both(final int state, Peer bob) {
        Online.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.gameState == state;
            }
        }, 90000);
        bob.until("gameState", state);
    }

    /** Both pick the last item, 'Done placing'. */
    static void done(Peer bob) {
        while (TorriVex.game.costIndex != 5) Emulator.press(Emulator.GAME_A);
        Emulator.press(Emulator.FIRE);
        while (!bob.get("costIndex").equals("5")) bob.press(Emulator.GAME_A);
        bob.press(Emulator.FIRE);
    }

    @Test
    public void theBreachedPlayerIsDefeatedInRoundTwo() throws Exception {
        Peer bob = Online.globalWar();
        Emulator.press(Emulator.LEFT_SOFT);
        both(1, bob);
        Emulator.press(Emulator.FIRE);
        bob.press(Emulator.FIRE);
        both(2, bob);
        Emulator.press(Emulator.FIRE);
        done(bob);
        both(3, bob);
        both(2, bob);
        done(bob);
        both(4, bob);
        // round 2: the shot needs a wall that still has player 2 as its owner
        MatchTest.breach(bob);

        Online.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.currentDialog != null;
            }
        }, 90000);
        assertEquals("You win!", GameCanvas.currentDialog.text);
        Emulator.press(Emulator.FIRE);
        assertTrue(Online.waitForDialog(29).startsWith("Game over\nYou win!\n\n1. alice  "));
        assertTrue(GameCanvas.currentDialog.text.indexOf("\n2. bobby  ") > 0);
        Emulator.press(Emulator.FIRE);
        // bobby's leaving may be told before the return notice: OK closes it, as a player does
        Online.waitFor(new Emulator.Condition() {
            public boolean holds() {
                DialogItem shown = GameCanvas.currentDialog;
                return shown != null && shown.kind != 29;
            }
        });
        if (GameCanvas.currentDialog.kind == 0) {
            assertEquals("bobby has left the game.", GameCanvas.currentDialog.text);
            Emulator.press(Emulator.FIRE);
        }
        assertEquals("Returning to the main menu.", Online.waitForDialog(45));
        Emulator.press(Emulator.FIRE);
        Online.waitForPage(2);

        // the defeated player is taken off the match to the online home; OK does not start the single-player defeat
        bob.until("currentDialog.kind", 2);
        assertEquals("Your castles have fallen.\nYou are defeated!", bob.get("currentDialog.text"));
        bob.until("gameMode", 2);
        bob.press(Emulator.FIRE);
        assertEquals("0", bob.get("gameState"));

        // he has left the game: a buddy's invitation reaches him and he joins
        Online.register("carla", "secret1");
        byte[] carla = Online.session("carla", "secret1");
        InviteTest.addBuddy(carla, "bobby");
        OperationRequest invite = new OperationRequest(Online.url(), carla, (byte) 24);
        invite.setField(ClientState.inviteesKey, new String[] {"bobby"});
        invite.setField(ClientState.gameNameKey, "GLOBAL_WAR");
        invite.setField(ClientState.slotsKey, new Integer(4));
        invite.setField(ClientState.maxSlotsKey, new Integer(2));
        invite.setField(ClientState.formatKey, "{n}");
        assertEquals(0, invite.execute());
        assertEquals("Invitation from\ncarla !\nJoin the game?", bob.online("waitForDialog 13"));
        bob.online("answer true");
        bob.until("gameMode", 3);
        // and no event of the old game reached him after he left
        String log = new String(java.nio.file.Files.readAllBytes(new java.io.File("target/bob.log").toPath()));
        assertEquals(-1, log.indexOf("Exception"));
    }
}
