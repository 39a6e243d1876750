package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J29: uploading a single-player score, the list around the own rank, top, paging, the league. */
public class OnlineScoresTest {

    static String list(final String firstRow) {
        Online.waitFor(new Emulator.Condition() {
            public boolean holds() {
                DialogItem shown = GameCanvas.currentDialog;
                return shown != null && shown.kind == 42 && shown.text.startsWith(firstRow);
            }
        });
        return GameCanvas.currentDialog.text;
    }

    @Test
    public void uploadListTopPageAndLeague() throws Exception {
        GameCanvas game = Online.start(new String[0]);
        for (int i = 1; i <= 12; i++) Online.score("p" + (10 + i), "TorriVex-single", i * 100);
        Online.register("alice", "secret1");
        // the demo build skips this offer after a game; a full build shows it with the score
        game.scores[0] = 650;
        game.showUploadHighscoreInfo();
        Online.waitForDialog(12);
        Online.answer(true);
        Online.waitForPage(16);
        Emulator.press(Emulator.FIRE);
        Online.submit("alice", "secret1");
        Online.backOnCanvas();
        Emulator.press(Emulator.FIRE);
        assertEquals("New record!\n\nYour record: 650", Online.waitForDialog(0));
        Emulator.press(Emulator.FIRE);
        assertTrue(list("2. p21 - 1100 Lvl 3\n").indexOf("\n7. alice - 650 Lvl " + game.stageIndex + "\n") > 0);

        Emulator.press(Emulator.LEFT_SOFT);
        list("1. p22 - 1200 Lvl 3\n");
        Emulator.press(Emulator.FIRE);
        assertEquals("11. p13 - 300 Lvl 3\n12. p12 - 200 Lvl 3\n13. p11 - 100 Lvl 3\n", list("11."));

        Emulator.press(Emulator.RIGHT_SOFT);
        Online.waitForPage(8);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        // the start rating sent after login (event 50 with skill 0)
        assertEquals("1. alice - 600\n", list("1."));
    }
}
