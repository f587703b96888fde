/**
 * A note in a lane of screen 7: its position, its grade (-1 until graded) and its length in
 * 8-pixel units.
 */
public class Note {

    public Pos pos = new Pos();
    public int grade = -1;
    public byte length;

    public static class Pos {
        public int x;
        public int y;
    }
}
