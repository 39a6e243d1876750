package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J22/J25: a Global War game opened by one player and joined by another; the host starts it for both. */
public class GlobalWarTest {

    @Test
    public void quickGameOpensThenJoinsAndStarts() throws Exception {
        Peer bob = Online.globalWar();
        assertEquals("[alice, bobby, , ]", bob.get("playerNames"));
        assertEquals("[alice, bobby, , ]", Peer.value("playerNames"));
        assertEquals("2", bob.get("localPlayerNo"));
        // only the host has the start key
        assertEquals("false", bob.get("isConnecting"));
        assertEquals("Start game", Peer.value("statusText"));
        Emulator.press(Emulator.LEFT_SOFT);
        bob.until("gameState", 1);
        Online.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.gameState == 1;
            }
        });
        assertEquals("33", bob.get("gameMode"));
    }
}
