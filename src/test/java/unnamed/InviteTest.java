/*
 * Prepares seven accounts with direct server requests, then drives alice's phone through the
 * invitation page while bob, a Peer process, answers. invite walks the buddy list by key, and
 * toggle checks the message each FIRE gives. invited polls a buddy's server events to see who
 * really got an invitation. The key presses rely on the list order, which follows the order in
 * which addBuddy was called.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/**
 * J24: only online buddies in no game can be invited, at most three, a second FIRE takes one off
 * again; an invitation declined, then one accepted while two more went out with it.
 */
public class InviteTest {

    /**
     * Two DOWNs and FIRE from the online home open page 24. Dialog 6 is closed first, leaving the
     * cursor on carla, the first buddy. Each toggle then moves one row: dora is refused and bobby
     * is invited. LEFT_SOFT sends the invitations and waits for page 3.
     */
    static void invite(boolean three) {
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Online.waitForPage(24);
        Online.waitForDialog(6);
        Emulator.press(Emulator.FIRE);
        assertEquals("[carla is offline.]", Peer.value("messageLines"));
        toggle(Emulator.DOWN, "[dora is in a game.]");
        toggle(Emulator.DOWN, "[Players invited: 1]");
        if (three) {
            // erin, fred: 3 invited; gina is one too many; fred off again leaves room for gina
            toggle(Emulator.DOWN, "[Players invited: 2]");
            toggle(Emulator.DOWN, "[Players invited: 3]");
            toggle(Emulator.DOWN, "[You can invite at most 3 buddies.]");
            toggle(Emulator.UP, "[Players invited: 2]");
            toggle(Emulator.DOWN, "[Players invited: 3]");
            // The list keeps list order: fred's removal and gina's re-add leave gina after erin.
            assertEquals("[bobby, erin, gina]", GameCanvas.invitationList.toString());
        }
        Emulator.press(Emulator.LEFT_SOFT);
        Online.waitForPage(3);
    }

    /**
     * One move and one FIRE; the message lines, read through Peer.value as text, must match
     * exactly.
     */
    static void toggle(int key, String message) {
        Emulator.press(key);
        Emulator.press(Emulator.FIRE);
        assertEquals(message, Peer.value("messageLines"));
    }

    /** Whether the buddy's phone was handed an invitation (event 51) from alice. */
    static boolean invited(byte[] session) {
        // Request 22 returns the buddy's events as a Vector of Hashtables under extraDataKey. A
        // match needs Code 51 and Username alice.
        OperationRequest poll = new OperationRequest(Online.url(), session, (byte) 22);
        poll.execute();
        Vector events = (Vector) poll.getField(ClientState.extraDataKey);
        for (int i = 0; i < events.size(); i++) {
            Hashtable event = (Hashtable) events.elementAt(i);
            if (new Integer(51).equals(event.get("Code")) && "alice".equals(event.get("Username"))) return true;
        }
        return false;
    }

    static void addBuddy(byte[] session, String name) {
        // Request 45 with userTypeKey buddyAdded puts name into the list of the session's owner.
        OperationRequest add = new OperationRequest(Online.url(), session, (byte) 45);
        add.setField(ClientState.nameKey, name);
        add.setField(ClientState.userTypeKey, ClientState.buddyAdded);
        add.execute();
    }

    @Test
    public void declineThenAccept() throws Exception {
        Online.start(new String[0]);
        Online.register("alice", "secret1");
        Online.register("bobby", "secret1");
        Online.register("carla", "secret1");
        // carla's session sends request 20, and the first toggle later expects carla to show as
        // offline.
        new OperationRequest(Online.url(), Online.session("carla", "secret1"), (byte) 20).execute();
        Online.register("dora", "secret1");
        // dora opens a GLOBAL_WAR game with 4 slots, at most 2 and format "{n}", so she counts as
        // in a game.
        OperationRequest game = new OperationRequest(Online.url(), Online.session("dora", "secret1"), (byte) 26);
        game.setField(ClientState.gameNameKey, "GLOBAL_WAR");
        game.setField(ClientState.slotsKey, new Integer(4));
        game.setField(ClientState.maxSlotsKey, new Integer(2));
        game.setField(ClientState.formatKey, "{n}");
        game.execute();
        byte[] session = Online.session("alice", "secret1");
        addBuddy(session, "carla");
        addBuddy(session, "dora");
        addBuddy(session, "bobby");
        // The sessions of erin, fred and gina are kept so that invited can poll them later.
        byte[][] others = new byte[3][];
        String[] names = {"erin", "fred", "gina"};
        for (int i = 0; i < 3; i++) {
            Online.register(names[i], "secret1");
            others[i] = Online.session(names[i], "secret1");
            addBuddy(session, names[i]);
        }
        // bob logs in and reaches the online home before alice invites, so he is online and in no
        // game.
        Peer bob = new Peer("bob");
        bob.online("logIn bobby secret1");
        bob.online("home");
        Online.logIn("alice", "secret1");
        Online.home();
        invite(false);
        // bobby holds a slot on alice's side while the invitation is still unanswered.
        assertEquals("[alice, bobby, , ]", Peer.value("playerNames"));
        assertEquals("Invitation from\nalice !\nJoin the game?", bob.online("waitForDialog 13"));
        bob.online("answer false");
        assertEquals("bobby declined the invitation.", Online.waitForDialog(0));
        // nobody left to wait for: back on the online home
        Emulator.press(Emulator.FIRE);
        Online.waitForPage(2);

        invite(true);
        // fred was taken off before sending, so only erin and gina were handed invitations.
        assertTrue(invited(others[0]));
        assertFalse(invited(others[1]));
        assertTrue(invited(others[2]));
        bob.online("waitForDialog 13");
        bob.online("answer true");
        bob.until("gameMode", 3);
        // erin and gina keep their slots in the list although only bobby answered.
        assertEquals("[alice, bobby, erin, gina]", bob.get("playerNames"));
        // Two active slots on alice's side show that bobby's join reached her.
        Online.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.activeSlots == 2;
            }
        });
    }
}
