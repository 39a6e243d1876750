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
                    return TorriVex.game != null && GameCanvas.setupDone && GameCanvas.gameState == 0 && GameCanvas.menuLabels != null;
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

    /**
     * Waits for a gameState, pressing FIRE on each dialog (the OK of tutorial hints and notices),
     * and again on a castle choice that is still open when state 2 is awaited: prepareTurn clears
     * the keys (resetFlags) after it sets state 1, so a FIRE pressed in between is lost.
     */
    public static boolean waitState(final int state, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (GameCanvas.gameState == state) return true;
            if (GameCanvas.autoPlay || state == 2 && GameCanvas.gameState == 1) press(FIRE);
            sleep(20);
        }
        return GameCanvas.gameState == state;
    }

    /**
     * From the main menu: Single player > Start game, names an empty profile slot through the
     * name form's OK command and selects it, which opens the mission page 14.
     */
    public static void newProfile(String name) {
        game();
        waitFor(new Condition() {
            public boolean holds() {
                return GameCanvas.gameMode == 0 && GameCanvas.running;
            }
        }, 10000);
        press(DOWN);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        waitFor(new Condition() {
            public boolean holds() {
                return TorriVex.nameForm != null && GameCanvas.midlet.display.getCurrent() == TorriVex.nameForm;
            }
        }, 5000);
        TorriVex.usernameField.setString(name);
        GameCanvas.midlet.commandAction(TorriVex.okCommand, TorriVex.nameForm);
        sleep(300);
        press(FIRE);
    }

    /** Picks entry n (1..4) of the mission page and waits for the castle choice of the first round. */
    public static void startMission(int n) {
        for (int i = 1; i < n; i++) press(DOWN);
        press(FIRE);
        waitState(1, 20000);
    }

    /** Ends the running countdown as the cheat menu's END_ROUND does (startCountdown(0, true)). */
    public static void endCountdown() {
        game().startCountdown(0, true);
    }

    /** Stops every ship as the cheat menu's TANKSPEED entry does (state 3). */
    public static void stopShips() {
        for (int i = 0; i < GameCanvas.armies.size(); i++) {
            ((Bomb) GameCanvas.armies.elementAt(i)).state = 3;
        }
    }

    /**
     * Plays on until gameState is reached: countdowns of the timed phases end at once, the
     * cannon phase is left by picking 'Done placing', dialogs are confirmed.
     */
    public static boolean playUntil(int state, boolean ships, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && GameCanvas.gameState != state) {
            int gs = GameCanvas.gameState;
            if (!ships && (gs == 12 || gs == 4)) stopShips();
            if (GameCanvas.autoPlay) {
                press(FIRE);
            } else if (gs == 2) {
                press(game().costIndex == 5 ? FIRE : GAME_A);
            } else if ((gs == 3 || gs == 4 || gs == 12 || gs == 18 || gs >= 30) && GameCanvas.clockSeconds > 1) {
                endCountdown();
            }
            sleep(50);
        }
        return GameCanvas.gameState == state;
    }

    /** Opens the in-game menu of the cheat profile, picks entry n of page 12 and closes the menu. */
    public static void cheat(int entry) {
        press(LEFT_SOFT);
        org.junit.Assert.assertEquals("-=[CHEAT]=-", GameCanvas.menuLabels[11][2]);
        press(DOWN);
        press(FIRE);
        org.junit.Assert.assertEquals(12, GameCanvas.gameMode);
        for (int i = 1; i < entry; i++) press(DOWN);
        press(FIRE);
        if (GameCanvas.gameMode != 33) press(LEFT_SOFT);
        org.junit.Assert.assertEquals(33, GameCanvas.gameMode);
    }

    /** In a game: the in-game menu's Quit, answered yes; back on the main menu. */
    public static void quitGame() {
        press(LEFT_SOFT);
        press(FIRE);
        press(LEFT);
        press(FIRE);
        org.junit.Assert.assertTrue(waitState(0, 5000));
        Online.waitForPage(0);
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
