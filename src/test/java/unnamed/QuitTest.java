/*
 * Checks that the quit entry of the main menu ends both the MIDlet and the game loop. It moves
 * four entries down to the entry labelled with the translated "QT" string and presses FIRE. It
 * then polls until MIDletBridge has no context for the MIDlet and no live thread's stack contains
 * GameCanvas.run.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {

    @Test
    public void quitFromTheMainMenuEndsTheMidlet() {
        Emulator.game();
        for (int i = 0; i < 4; i++) {
            Emulator.press(Emulator.DOWN);
        }
        assertEquals(GameCanvas.strings.translate("QT"), GameCanvas.menuLabels[0][GameCanvas.highlightedEntry]);
        assertNotNull(MIDletBridge.getMIDletContext(GameCanvas.midlet));
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return MIDletBridge.getMIDletContext(GameCanvas.midlet) == null;
            }
        }, 5000));
        // the game loop ends with the MIDlet
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // Eight spare slots cover threads started after activeCount was read. enumerate
                // returns how many slots it filled.
                Thread[] threads = new Thread[Thread.activeCount() + 8];
                for (int i = Thread.enumerate(threads) - 1; i >= 0; i--) {
                    StackTraceElement[] stack = threads[i].getStackTrace();
                    for (int j = 0; j < stack.length; j++) {
                        if (stack[j].getClassName().equals("unnamed.GameCanvas") && stack[j].getMethodName().equals("run")) return false;
                    }
                }
                return true;
            }
        }, 5000));
    }
}
