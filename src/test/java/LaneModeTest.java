/*
 * Plays mode 1 in the emulator. toPlay buys the mode and starts song 0, and the tests then read
 * the three NoteLane rings and GameCanvas counters by reflection while pressing lane keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Mode 1: song select 5, loading 9, play 7 and result 15.
 */
public class LaneModeTest {

    private static final char[] LANE_KEYS = {'4', '5', '6'};

    private static GameCanvas toPlay() throws Exception {
        GameCanvas canvas = Phone.toMenu(true);
        // Menu entry 1, then mode select, one step to mode 1, then its locked entry on screen 18.
        Phone.keys("8565");
        Phone.buy(1);
        Phone.keys("5");
        Phone.waitFor(9, 1000);
        Phone.waitFor(7, 5000);
        return canvas;
    }

    @Test
    public void notesStruckOnTheLineScoreAndTheSongEndsOnItsResult() throws Exception {
        GameCanvas canvas = toPlay();
        NoteLane[] lanes = (NoteLane[]) Phone.get(canvas, "lanes");
        boolean[] held = new boolean[3];
        while (GameCanvas.currentScreen == 7) {
            for (int i = 0; i < 3; i++) {
                Note note = lanes[i].notes[lanes[i].head];
                // A head note is pressed once it reaches y 185 to 200. It is let go when it is a
                // single note, or when its tail, length << 3 pixels above its head, reaches 185; a
                // 4-unit note at y 217 has its tail at 185.
                if (!held[i] && note.grade == -1 && note.length > 0 && note.pos.y >= 185 && note.pos.y <= 200) {
                    Phone.down(LANE_KEYS[i]);
                    held[i] = true;
                } else if (held[i] && (note.length <= 1 || note.pos.y - (note.length << 3) >= 185)) {
                    Phone.up(LANE_KEYS[i]);
                    held[i] = false;
                }
            }
            Thread.sleep(5);
        }
        Phone.waitFor(15, 5000);
        int score = Phone.getInt(canvas, "score");
        assertTrue(Phone.getInt(canvas, "perfectCount") > 0);
        assertTrue(score > 0);
        Phone.keys("5");
        assertEquals(score, ((PracticeRecord[]) Phone.get(canvas, "practiceRecords"))[0].score);
        Phone.keys("R");
        Phone.waitFor(5, 1000);
    }

    @Test
    public void aNoteLetThroughIsAMissAndRestartFromThePauseMenuEmptiesTheLanesAndReloads() throws Exception {
        GameCanvas canvas = toPlay();
        NoteLane[] lanes = (NoteLane[]) Phone.get(canvas, "lanes");
        // Song 0 opens with a single note in lane 0 and a long one in lane 2: one miss each.
        while (lanes[2].head == 0) {
            Thread.sleep(5);
        }
        // Lane 2's head has moved past its first note; removeHead scores only graded notes, so the
        // score stays 0.
        Thread.sleep(100);
        assertEquals(2, Phone.getInt(canvas, "missCount"));
        assertEquals(0, Phone.getInt(canvas, "score"));
        Phone.keys("R");
        assertTrue(((Boolean) Phone.get(canvas, "inPauseMenu")).booleanValue());
        assertNull(canvas.sound.player);
        // 5 in the pause menu restarts: the loading screen comes at once with every lane emptied,
        // and the song then plays anew.
        Phone.keys("5");
        assertEquals(9, GameCanvas.currentScreen);
        for (int i = 0; i < 3; i++) {
            assertTrue(lanes[i].isEmpty());
        }
        Phone.waitFor(7, 5000);
        Thread.sleep(200);
        assertFalse(((Boolean) Phone.get(canvas, "inPauseMenu")).booleanValue());
        assertNotNull(canvas.sound.player);
        assertFalse(canvas.sound.isFinished());
    }

    @Test
    public void aLongNoteLetGoWithItsTailOutsideEveryWindowLeavesTheNextNoteInItsLane() throws Exception {
        GameCanvas canvas = toPlay();
        NoteLane lane = ((NoteLane[]) Phone.get(canvas, "lanes"))[0];
        // Lane 0 gets a note 8 units long, a single note two rows behind it, then a long one.
        BeatMap.beats[22][0] = 8;
        BeatMap.beats[24][0] = 1;
        BeatMap.beats[25][0] = 0;
        BeatMap.beats[29][0] = 0;
        // BeatMap.beats is static, so the edits above change rows that have not spawned yet.
        while (lane.notes[lane.head].length != 8 || lane.notes[lane.head].pos.y < 166) {
            Thread.sleep(2);
        }
        // A quick press and release at y 166 lets the long note go at once; only that note leaves,
        // so the single note becomes the head.
        Phone.press('4');
        assertEquals(1, lane.notes[lane.head].length);
    }
}
