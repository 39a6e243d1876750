package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Round trips of the stores the game reads at start: "profiles", "savegames", "highscores_sp". */
public class RecordStoreTest {

    private static int records(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        int count = store.getNumRecords();
        store.closeRecordStore();
        return count;
    }

    @Test
    public void storesAreReadBackAsWrittenAndAStoreOfTheWrongSizeStartsAgain() throws Exception {
        GameCanvas game = Emulator.game();

        // profiles: a store without its 8 records is replaced by empty slots
        RecordStore.deleteRecordStore("profiles");
        RecordStore store = RecordStore.openRecordStore("profiles", true);
        store.addRecord(new byte[] {0, 1, 65}, 0, 3);
        store.closeRecordStore();
        GameCanvas.profileNames[3] = "dora";
        game.loadProfiles();
        assertEquals("......", GameCanvas.profileNames[3]);
        assertEquals(8, records("profiles"));

        // savegames: 4 profiles x 2 checkpoints
        GameCanvas.bonusTable[2][1] = 1234;
        game.saveSavegames();
        GameCanvas.bonusTable[2][1] = 0;
        game.loadSavegames();
        assertEquals(1234, GameCanvas.bonusTable[2][1]);

        // highscores: the defaults until 20 records are stored, then the stored table
        assertEquals(0, records("highscores_sp"));
        GameCanvas.scoreNames[0] = "zed";
        GameCanvas.highScores[0] = 5000;
        game.loadHighscores();
        assertEquals("Amber", GameCanvas.scoreNames[0]);
        assertEquals(1000, GameCanvas.highScores[0]);
        GameCanvas.scoreNames[9] = "zed";
        GameCanvas.highScores[9] = 50;
        game.saveHighscores();
        assertEquals(20, records("highscores_sp"));
        GameCanvas.scoreNames[9] = "";
        game.loadHighscores();
        assertEquals("zed", GameCanvas.scoreNames[9]);
        assertEquals(50, GameCanvas.highScores[9]);
        assertEquals("Amber", GameCanvas.scoreNames[0]);
    }
}
