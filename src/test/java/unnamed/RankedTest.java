package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J23: ranked duel. */
public class RankedTest {

    @Test
    public void duel() throws Exception {
        Online.start(new String[0]);
        Online.register("alice", "secret1");
        Online.register("bobby", "secret1");
        Peer bob = new Peer("bob");
        bob.online("logIn bobby secret1");
        bob.online("home");
        Online.logIn("alice", "secret1");
        Online.home();
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Online.waitForPage(28);
        System.out.println("X A wait " + Online.waitForDialog(0));
        bob.press(Emulator.DOWN);
        bob.press(Emulator.FIRE);
        Emulator.sleep(4000);
        System.out.println("X A mode " + GameCanvas.gameMode + " state " + GameCanvas.gameState + " dialog " + Peer.value("audioMixer.text") + " abort " + Peer.value("abortCount") + " best " + Peer.value("bestScore") + " kills " + Peer.value("bestKills"));
        System.out.println("X B mode " + bob.get("gameMode") + " state " + bob.get("gameState") + " dialog " + bob.get("audioMixer.text") + " abort " + bob.get("abortCount"));
        for (int t = 0; t < 20; t++) {
            System.out.println("X T" + t + " A " + GameCanvas.gameState + " " + Peer.value("audioMixer.text") + " | B " + bob.get("gameState") + " " + bob.get("audioMixer.text"));
            Emulator.sleep(1000);
        }
    }
}
