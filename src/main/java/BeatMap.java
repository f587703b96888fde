import java.io.DataInputStream;
import java.io.IOException;

/**
 * The beat map of the song on screen 7, read from the resource /name.beat: the row count (short),
 * then one row per spawn with a byte per lane, 0 for no note and n for a note n units long.
 */
public class BeatMap {

    public static byte[][] beats;

    public void load(String name) {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/" + name + ".beat"));
            beats = new byte[in.readShort()][3];
            for (int i = 0; i < beats.length; i++) {
                in.readFully(beats[i]);
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
