package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J20: an unknown name is offered an account; yes twice registers it and logs in. */
public class AccountTest {

    @Test
    public void unknownUserCreatesAnAccountAndLogsIn() throws Exception {
        Online.start(new String[0]);
        Online.logIn("alice", "secret1");
        assertEquals("'alice' does not exist. Create a new account?", Online.waitForDialog(26));
        Online.answer(true);
        assertTrue(Online.waitForDialog(27).endsWith("Name: alice\nPassword: secret1"));
        Online.answer(true);
        Online.waitForPage(2);
        assertEquals("Logged in\n\nPlayers online: 1\nBuddies online: 0", Online.waitForDialog(0));
        // the stand-in holds the account now
        assertEquals(103, Online.register("alice", "other"));
    }
}
