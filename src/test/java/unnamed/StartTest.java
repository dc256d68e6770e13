package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import QDog.QDogMIDlet;

public class StartTest {
    @Test
    public void firstLaunchStoresDefaultsShowsSplashThenMenuAndExits() throws Exception {
        Emu.start();
        GameScreen splash = Emu.waitForScreen(GameScreen.class);
        assertEquals(8, GameScreen.screenMode);
        assertEquals(0, splash.splashStep);
        assertTrue(splash.firstImage != null && splash.boxImage != null);

        // Slots 25 and 43 differed from the types, so the dog and the scores took their defaults.
        assertEquals(QDogMIDlet.defaultDogType, HighScoreStore.getScore(25));
        assertEquals(QDogMIDlet.defaultGameType, HighScoreStore.getScore(43));
        int[][] defaults = {{13, 20}, {14, 15}, {15, 15}, {16, 10}, {39, 200}, {42, 100}, {8, 0}, {0, 0}};
        for (int[] slot : defaults) {
            assertEquals("slot " + slot[0], slot[1], HighScoreStore.getScore(slot[0]));
        }
        // Slot i is record i + 1 of the record store "HighScores", where the data stays.
        RecordStore store = RecordStore.openRecordStore("HighScores", false);
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(26)));
        assertEquals(QDogMIDlet.defaultDogType, record.readInt());
        assertEquals("dogtype", record.readUTF());
        store.closeRecordStore();

        Emu.waitFor("the box splash", () -> splash.splashStep == 1, 3000);
        Emu.waitFor("the main menu", () -> GameScreen.screenMode == 0, 3000);
        assertSame(splash, Emu.current());
        assertTrue(splash.firstImage == null);

        // Up from the first entry wraps to 退出游戏.
        Emu.key(Emu.UP, Emu.FIRE);
        assertNull(QDogMIDlet.instance);
    }
}
