/**
 * A song's best score, lock and difficulty level in the dance mode.
 */
public class PlayerRecord {

    public int score;
    public boolean locked;
    public int level;

    public PlayerRecord(GameCanvas canvas) {
    }
}
