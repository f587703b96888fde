/*
 * Plays mode 0 in the emulator from a fresh install. The mode is bought on screen 18, a song is
 * picked, and the play screen is driven through GameCanvas fields read by reflection. Polling
 * beatCount and progress makes each key land at a chosen point of a beat.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Mode 0: song select 6, loading 10, play 8 and result 3.
 */
public class DanceModeTest {

    /**
     * Keys for the direction values 0 to 3 that a chart row holds, so row[i] indexes this table.
     */
    private static final char[] DIRECTION_KEYS = {'2', '8', '4', '6'};

    @Test
    public void aConfirmedRowScoresAnEarlyConfirmMissesAndTheSongEndsOnItsResult() throws Exception {
        GameCanvas canvas = Phone.toMenu(true);
        Phone.keys("855");
        Phone.buy(0);
        Thread.sleep(1200);
        assertNotNull(canvas.sound.player);
        Phone.keys("5");
        Phone.waitFor(10, 1000);
        Phone.waitFor(8, 5000);

        awaitBeat(canvas, 2);
        byte[] row = ChartData.patterns[0][0];
        for (int i = 0; i < row.length; i++) {
            Phone.press(DIRECTION_KEYS[row[i]]);
        }
        // Confirming at progress 206 after the full row gives judgement 1, worth 80 points per key
        // of the row.
        while (Phone.getInt(canvas, "progress") < 206) {
            Thread.sleep(5);
        }
        Phone.press('5');
        assertEquals(1, Phone.getInt(canvas, "judgement"));
        assertEquals(1, Phone.getInt(canvas, "combo"));
        int score = Phone.getInt(canvas, "score");
        assertEquals(80 * row.length, score);

        awaitBeat(canvas, 3);
        Phone.press(DIRECTION_KEYS[ChartData.patterns[0][1][0]]);
        // Only one key of this row is entered and 5 comes at progress 160, so the row misses, the
        // combo drops to 0 and feedback type 3 shows.
        while (Phone.getInt(canvas, "progress") < 160) {
            Thread.sleep(5);
        }
        Phone.press('5');
        assertEquals(-1, Phone.getInt(canvas, "judgement"));
        assertEquals(0, Phone.getInt(canvas, "combo"));
        assertEquals(3, Phone.getInt(canvas, "feedbackType"));

        // On the result screen, 5 stores the score as song 0's best.
        Phone.waitFor(3, 30000);
        Phone.press('5');
        assertEquals(score, Phone.getInt(canvas, "displayScore"));
        assertEquals(score, ((PlayerRecord[]) Phone.get(canvas, "playerRecords"))[0].score);
        Thread.sleep(1000);
        assertTrue(((Boolean) Phone.get(canvas, "rankReady")).booleanValue());
        assertEquals(189, Phone.getInt(canvas, "rankX"));
        Phone.keys("R");
        Phone.waitFor(6, 1000);
    }

    @Test
    public void song7EndingBetweenItsRank2AndRank1ScoresGetsRank1() throws Exception {
        GameCanvas canvas = Phone.toMenu(true);
        Phone.keys("855");
        Phone.buy(0);
        Phone.keys("444");
        assertEquals(7, Phone.getInt(canvas, "songIndex"));
        Phone.keys("5");
        Phone.waitFor(8, 6000);
        while (!((Boolean) Phone.get(canvas, "waitingEnd")).booleanValue()) {
            Thread.sleep(5);
        }
        // The score is forced only once the song waits for its end, so the result screen ranks
        // this value.
        Phone.set(canvas, "score", Integer.valueOf(30000));
        Phone.waitFor(3, 10000);
        Thread.sleep(200);
        assertEquals(1, Phone.getInt(canvas, "rank"));
    }

    /**
     * Waits for the ball to start the given beat.
     */
    private static void awaitBeat(GameCanvas canvas, int beat) throws Exception {
        while (Phone.getInt(canvas, "beatCount") < beat) {
            Thread.sleep(5);
        }
    }
}
