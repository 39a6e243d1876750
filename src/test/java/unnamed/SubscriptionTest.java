package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** J21: an expired account gets the renewal prompt; the stand-in sells nothing, so it ends unpaid. */
public class SubscriptionTest {

    @Test
    public void expiredAccountIsOfferedRenewalThatEndsUnpaid() throws Exception {
        Online.start(new String[] {"oldie"});
        assertEquals(116, Online.register("oldie", "pass1"));
        Online.logIn("oldie", "pass1");
        assertEquals("Your subscription has run out. Renew it now?", Online.waitForDialog(16));
        Online.answer(true);
        Online.waitForPage(29);
        Emulator.sleep(500);
        // no offer list arrives (dialog 17), so there is nothing to buy
        assertNull(GameCanvas.audioMixer);
        assertFalse(ClientState.active);
        Emulator.press(Emulator.RIGHT_SOFT);
        Online.waitForPage(0);
    }
}
