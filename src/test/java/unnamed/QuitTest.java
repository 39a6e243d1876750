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
        assertEquals(GameCanvas.strings.translate("QT"), GameCanvas.menuLabels[0][GameCanvas.actionCode]);
        assertNotNull(MIDletBridge.getMIDletContext(GameCanvas.midlet));
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return MIDletBridge.getMIDletContext(GameCanvas.midlet) == null;
            }
        }, 5000));
    }
}
