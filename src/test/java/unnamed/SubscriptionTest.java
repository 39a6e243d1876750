package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** J21: an expired account gets the renewal prompt; the store sells nothing, so it ends unpaid. */
public class SubscriptionTest {

    @Test
    public void expiredAccountIsOfferedRenewalThatEndsUnpaid() throws Exception {
        Online.start(new String[] {"oldie"});
        assertEquals(116, Online.register("oldie", "pass1"));
        Online.logIn("oldie", "pass1");
        assertEquals("Your subscription has run out. Renew it now?", Online.waitForDialog(16));
        // no: the main menu, without the "Logging in..." bar
        Online.answer(false);
        Online.waitForPage(0);
        assertEquals(0, GameCanvas.pendingRequest);
        Online.profiles();
        Emulator.press(Emulator.FIRE);
        Online.waitForDialog(16);
        Online.answer(true);
        // the store has no offer list (dialog 17): the client is sent back to the main menu
        Online.waitForPage(0);
        assertNull(GameCanvas.currentDialog);
        assertFalse(ClientState.active);
        assertEquals(0, GameCanvas.pendingRequest);
    }
}
