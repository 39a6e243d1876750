/*
 * In a Global War lobby set up by Online.globalWar, alice sends a canned chat line and bob a typed
 * one, and each line is checked on the other phone. bob's empty submission keeps him in the lobby,
 * mode 3. He then leaves, and his slot empties on alice's side.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J27/J25: lobby chat (a canned message, a typed one, an empty one), then a player leaves the lobby. */
public class LobbyTest {

    @Test
    public void chatThenLeave() throws Exception {
        Peer bob = Online.globalWar();
        Emulator.press(Emulator.FIRE);
        Online.waitForDialog(35);
        Emulator.press(Emulator.FIRE);
        Online.waitForDialog(36);
        // DOWN before FIRE picks the second canned entry, "Hello!".
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        // chatHistory pairs an empty string with each line, newest line first.
        bob.until("chatHistory", "[, alice: Hello!]");
        assertEquals("[alice: Hello!]", bob.get("messageLines"));

        bob.press(Emulator.FIRE);
        bob.online("waitForDialog 35");
        bob.press(Emulator.FIRE);
        bob.online("waitForDialog 36");
        bob.press(Emulator.FIRE);
        bob.online("submit Hi! null");
        Online.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Peer.value("chatHistory").equals("[, bobby: Hi!, , alice: Hello!]");
            }
        });
        bob.online("waitForDialog 35");
        bob.press(Emulator.FIRE);
        bob.online("waitForDialog 36");
        bob.press(Emulator.FIRE);
        // The two spaces pass empty text, after which bob must still be in mode 3.
        bob.online("submit  null");
        bob.until("gameMode", 3);

        bob.press(Emulator.RIGHT_SOFT);
        assertEquals("Really leave the lobby?", bob.online("waitForDialog 23"));
        bob.online("answer true");
        bob.until("gameMode", 2);
        assertEquals("bobby has left the game.", Online.waitForDialog(0));
        // bobby's slot is emptied and alice keeps the first one.
        assertEquals("[alice, , , ]", Peer.value("playerNames"));
    }
}
