/**
 * A song's best score, lock and difficulty level in the three-lane mode.
 */
public class PracticeRecord extends PlayerRecord {

    public PracticeRecord(GameCanvas canvas) {
        super(canvas);
    }
}
