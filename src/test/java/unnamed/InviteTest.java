package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J24: only online buddies in no game can be invited; an invitation declined, then one accepted. */
public class InviteTest {

    static void invite() {
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Online.waitForPage(24);
        Online.waitForDialog(6);
        Emulator.press(Emulator.FIRE);
        assertEquals("[carla is offline.]", Peer.value("messages3"));
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals("[dora is in a game.]", Peer.value("messages3"));
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals("[Players invited: 1]", Peer.value("messages3"));
        Emulator.press(Emulator.LEFT_SOFT);
        Online.waitForPage(3);
    }

    static void addBuddy(byte[] session, String name) {
        OperationRequest add = new OperationRequest(Online.url(), session, (byte) 45);
        add.setField(ClientState.nameKey, name);
        add.setField(ClientState.userTypeKey, ClientState.prevScreenArg);
        add.execute();
    }

    @Test
    public void declineThenAccept() throws Exception {
        Online.start(new String[0]);
        Online.register("alice", "secret1");
        Online.register("bobby", "secret1");
        Online.register("carla", "secret1");
        new OperationRequest(Online.url(), Online.session("carla", "secret1"), (byte) 20).execute();
        Online.register("dora", "secret1");
        OperationRequest game = new OperationRequest(Online.url(), Online.session("dora", "secret1"), (byte) 26);
        game.setField(ClientState.gameNameKey, "GLOBAL_WAR");
        game.setField(ClientState.slotsKey, new Integer(4));
        game.setField(ClientState.maxSlotsKey, new Integer(2));
        game.setField(ClientState.queryKey, "{n}");
        game.execute();
        byte[] session = Online.session("alice", "secret1");
        addBuddy(session, "carla");
        addBuddy(session, "dora");
        addBuddy(session, "bobby");
        Peer bob = new Peer("bob");
        bob.online("logIn bobby secret1");
        bob.online("home");
        Online.logIn("alice", "secret1");
        Online.home();
        invite();
        assertEquals("[alice, bobby, , ]", Peer.value("playerNames"));
        assertEquals("Invitation from\nalice !\nJoin the game?", bob.online("waitForDialog 13"));
        bob.online("answer false");
        assertEquals("bobby declined the invitation.", Online.waitForDialog(0));
        // nobody left to wait for: back on the online home
        Emulator.press(Emulator.FIRE);
        Online.waitForPage(2);

        invite();
        bob.online("waitForDialog 13");
        bob.online("answer true");
        bob.until("gameMode", 3);
        assertEquals("[alice, bobby, , ]", bob.get("playerNames"));
        Online.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.activeSlots == 2;
            }
        });
    }
}
