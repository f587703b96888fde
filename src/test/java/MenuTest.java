/*
 * Drives the start and the main menu in the emulator, checking GameCanvas fields by reflection and
 * the record stores across restarts. Phone.install clears the stores first while Phone.start keeps
 * them, and the exit test relies on that.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * The start, the main menu and what stands beside it: help, settings, the exit with saved
 * records, the new-game reset, and hiding the game.
 */
public class MenuTest {

    @Test
    public void startsOnTheSplashThenTheTitleThenTheMenuWithItsMusic() throws Exception {
        GameCanvas canvas = Phone.install();
        assertEquals(-1, GameCanvas.currentScreen);
        Phone.waitFor(0, 5000);
        Phone.keys("5L");
        Phone.waitFor(1, 1000);
        assertNotNull(canvas.sound.player);
        assertEquals(60, canvas.sound.level);
        assertEquals(0, Phone.getInt(canvas, "menuIndex"));
        // Keys 2 and 4 step up and keys 6 and 8 step down over six entries, wrapping, so from 0
        // the key 2 gives 5.
        assertEquals("5 0 1 0", Phone.trace(canvas, "menuIndex", "2684"));
    }

    @Test
    public void exitSavesTheRecordsThatTheNextStartLoads() throws Exception {
        GameCanvas canvas = Phone.toMenu(true);
        ((PlayerRecord[]) Phone.get(canvas, "playerRecords"))[3].score = 1234;
        // 2 wraps to the last entry, exit. R closes its dialog, and 5 then L opens it again and
        // confirms.
        Phone.keys("25");
        assertTrue(((Boolean) Phone.get(canvas, "showingExitDialog")).booleanValue());
        Phone.keys("R");
        assertFalse(((Boolean) Phone.get(canvas, "showingExitDialog")).booleanValue());
        Phone.keys("5L");
        assertFalse(Phone.current() instanceof GameCanvas);

        canvas = Phone.toMenu(false);
        assertEquals(1234, ((PlayerRecord[]) Phone.get(canvas, "playerRecords"))[3].score);
        // A start with saved records opens the menu at entry 1, where a fresh install opens it at
        // 0; the saved store holds 100 bytes.
        assertEquals(1, Phone.getInt(canvas, "menuIndex"));
        assertEquals(100, GameCanvas.readRecord("jwyddata").length);
    }

    @Test
    public void newGameWithASavedScoreClearsEveryScoreOnlyWhenConfirmed() throws Exception {
        GameCanvas canvas = Phone.install();
        Phone.waitFor(0, 5000);
        PracticeRecord[] practice = (PracticeRecord[]) Phone.get(canvas, "practiceRecords");
        practice[2].score = 900;
        // With a score present, these keys reach the reset prompt on screen 14. R leaves the
        // score, while 5 then L confirms and zeroes it; practice song 2's level then reads 2.
        Phone.keys("5L25");
        Phone.waitFor(14, 1000);
        Phone.keys("R");
        Phone.waitFor(1, 1000);
        assertEquals(900, practice[2].score);
        Phone.keys("5L");
        Phone.waitFor(2, 1000);
        practice = (PracticeRecord[]) Phone.get(canvas, "practiceRecords");
        assertEquals(0, practice[2].score);
        assertEquals(2, practice[2].level);
    }

    @Test
    public void helpTurnsItsThreePagesAndReturns() throws Exception {
        GameCanvas canvas = Phone.toMenu(true);
        Phone.keys("8885");
        Phone.waitFor(12, 1000);
        // Pages run 0 to 2: 8 turns forward and stops on the last page, and 2 turns back.
        assertEquals("1 2 2 1", Phone.trace(canvas, "helpPage", "8882"));
        Phone.keys("R");
        Phone.waitFor(1, 1000);
    }

    @Test
    public void settingsStepTheVolumeAndSwitchTheMusicAsThePlayerHearsIt() throws Exception {
        GameCanvas canvas = Phone.toMenu(true);
        Phone.keys("885");
        Phone.waitFor(13, 1000);
        // volume row: up to the top and down to silence; then the music row: 5 and 4 toggle it
        assertEquals("80 100 100 80 60 40 20 0 20 20 0 60", Phone.trace(canvas.sound, "level", "666444446854"));
        Phone.keys("L");
        Phone.waitFor(1, 1000);
    }

    @Test
    public void hidingStopsTheLoopAndMutesAndShowingBringsBothBack() throws Exception {
        GameCanvas canvas = Phone.toMenu(true);
        // Showing a Form hides the canvas, so the level drops to 0 and the static frameCounter
        // stops. Showing the canvas again restores 60 and the loop runs on.
        Phone.display().setCurrent(new Form("call"));
        Thread.sleep(300);
        assertEquals(0, canvas.sound.level);
        Object frame = Phone.get(null, "frameCounter");
        Thread.sleep(300);
        assertEquals(frame, Phone.get(null, "frameCounter"));
        Phone.display().setCurrent(canvas);
        Thread.sleep(300);
        assertEquals(60, canvas.sound.level);
        assertFalse(frame.equals(Phone.get(null, "frameCounter")));
    }
}
