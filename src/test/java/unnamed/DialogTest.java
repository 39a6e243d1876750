/*
 * Uses two independent checks. The first queues dialogs straight onto the shared running
 * GameCanvas and follows them through key presses, static fields and one screen pixel. The second
 * builds a BitmapFont by hand and draws one glyph into an off-screen image, without the menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The dialog queue: shown in order, drawn over the menu, scrolled by UP/DOWN, closed by FIRE; and
 * the bitmap font its text is drawn in.
 */
public class DialogTest {

    /**
     * The box colour without alpha, matching the masked RGB that Emulator.pixel returns.
     */
    private static final int BOX = 0x0000aa;

    /**
     * Painting runs on its own thread, so this polls for up to two seconds until the pixel at (20,
     * 112) is, or is not, the box colour as asked.
     */
    private static boolean boxDrawn(final boolean drawn) {
        return Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return (Emulator.pixel(20, 112) == BOX) == drawn;
            }
        }, 2000);
    }

    @Test
    public void dialogsQueueScrollAndHoldTheMenuUntilClosed() {
        GameCanvas game = Emulator.game();
        StringBuffer text = new StringBuffer("line 0");
        for (int i = 1; i < 30; i++) {
            text.append("\nline ").append(i);
        }
        // Both dialogs are queued before any key is pressed; the second stays behind the first
        // until FIRE closes it.
        game.queueDialog("first", game.dialog, 0, true, false);
        game.queueDialog(text.toString(), game.dialog, 0, false, false);

        assertEquals("first", GameCanvas.currentDialog.text);
        assertTrue(boxDrawn(true));
        Emulator.press(Emulator.DOWN);
        assertEquals(1, GameCanvas.highlightedEntry);
        Emulator.press(Emulator.FIRE);

        assertEquals(text.toString(), GameCanvas.currentDialog.text);
        assertEquals(30, GameCanvas.lineCount);
        assertTrue(GameCanvas.currentDialog.scrollable && GameCanvas.currentDialog.downArrowVisible);
        assertFalse(GameCanvas.currentDialog.upArrowVisible);
        Emulator.press(Emulator.DOWN);
        assertEquals(1, GameCanvas.firstVisibleLine);
        assertTrue(GameCanvas.currentDialog.upArrowVisible);
        Emulator.press(Emulator.UP);
        assertEquals(0, GameCanvas.firstVisibleLine);
        assertFalse(GameCanvas.currentDialog.upArrowVisible);
        for (int i = 0; i < 30 - GameCanvas.visibleLineCount; i++) {
            Emulator.press(Emulator.DOWN);
        }
        assertEquals(30 - GameCanvas.visibleLineCount, GameCanvas.firstVisibleLine);
        assertFalse(GameCanvas.currentDialog.downArrowVisible);

        // Closing the last queued dialog leaves none current, clears autoPlay and stops the box
        // being drawn.
        Emulator.press(Emulator.FIRE);
        assertNull(GameCanvas.currentDialog);
        assertFalse(GameCanvas.autoPlay);
        assertTrue(boxDrawn(false));
        Emulator.press(Emulator.DOWN);
        assertEquals(2, GameCanvas.highlightedEntry);

        // a timeout warning for a player frozen while it waited is dropped when it comes up
        game.queueDialog("before", game.dialog, 0, true, false);
        // frozen[1] is set only while clearMenuPending runs, so the warning surfaces while the
        // flag holds and is dropped. Resetting the flag afterwards leaves the shared static state
        // as it was.
        game.queueTimeoutWarning(2);
        GameCanvas.frozen[1] = true;
        game.clearMenuPending();
        GameCanvas.frozen[1] = false;
        assertNull(GameCanvas.currentDialog);

        // a notice with a timeout answers itself when its seconds are up
        game.queueDialog("timed", game.dialog, 1, true, false);
        // Only the third argument differs from the earlier calls. The 3.5-second wait leaves the
        // game loop time to answer the notice.
        assertEquals("timed", GameCanvas.currentDialog.text);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.currentDialog == null;
            }
        }, 3500));
    }

    @Test
    public void aGlyphIsDrawnFromTheTopOfTheFontSheet() {
        Emulator.game();
        // a 4 x 8 glyph 'A' whose upper half is red, at the left end of the sheet
        BitmapFont font = new BitmapFont();
        // A 4 by 8 sheet whose top four rows are filled red; the lower half stays as created.
        font.sheet = Image.createImage(4, 8);
        Graphics g = font.sheet.getGraphics();
        g.setColor(0xff0000);
        g.fillRect(0, 0, 4, 4);
        font.lineHeight = 8;
        font.glyphs = new Hashtable();
        font.glyphs.put(new Character('A'), new int[] {0, 0, 4, 8});
        Image out = Image.createImage(10, 10);
        // Anchor 20 is Graphics.TOP | LEFT (16 + 4), so the glyph's top-left corner lands at (0,
        // 0).
        font.drawString(out.getGraphics(), "A", 0, 0, 20);
        int[] rgb = new int[1];
        // Pixel (1, 1) lies in the red upper half. Reading pure red there shows the glyph was
        // copied from the top rows of the sheet.
        out.getRGB(rgb, 0, 1, 1, 1, 1, 1);
        assertEquals(0xff0000, rgb[0] & 0xffffff);
    }
}
