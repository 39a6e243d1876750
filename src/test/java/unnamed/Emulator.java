package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

import torriVex.TorriVex;

/**
 * Starts the real MIDlet once per test run in a headless MicroEmulator on a 320x240 screen, with
 * the record stores in memory, and drives it by key events.
 */
public final class Emulator {

    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5,
            GAME_A = 49;

    private static boolean started;

    public static synchronized GameCanvas game() {
        if (!started) {
            started = true;
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "320", "240",
                    "torriVex.TorriVex", "--propertiesjad", "TorriVex.jad"});
            waitFor(new Condition() {
                public boolean holds() {
                    return TorriVex.game != null && GameCanvas.paused2 && GameCanvas.gameState == 0 && GameCanvas.menuLabels != null;
                }
            }, 20000);
        }
        return TorriVex.game;
    }

    public interface Condition {
        boolean holds();
    }

    public static boolean waitFor(Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (condition.holds()) return true;
            sleep(20);
        }
        return condition.holds();
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses and releases a key, giving the game loop time to read it. */
    public static void press(int keyCode) {
        GameCanvas game = game();
        game.keyPressed(keyCode);
        sleep(80);
        game.keyReleased(keyCode);
        sleep(80);
    }

    /** Runs a command of the shown form (e.g. TorriVex.okCommand) as its soft key does. */
    public static void command(Command command) {
        MIDletBridge.getMIDletAccess(GameCanvas.midlet).getDisplayAccess().commandAction(command,
                GameCanvas.midlet.display.getCurrent());
        waitFor(new Condition() {
            public boolean holds() {
                return GameCanvas.running;
            }
        }, 3000);
        sleep(100);
    }

    /** The RGB colour of a pixel of the emulated screen, as last painted. */
    public static int pixel(int x, int y) {
        Image screen = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
