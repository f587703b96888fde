import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Music through MMAPI. Track n is the MIDI resource /n.mid: 0..9 are the songs, 10..19 their
 * previews and 20 the menu music.
 */
public class SoundManager implements PlayerListener {

    Player player;
    int level;
    private volatile boolean finished = false;

    /**
     * Stops what plays, then starts the track at mediaTime (microseconds) and the kept volume.
     */
    public void play(int track, long mediaTime, boolean loop) {
        stop();
        this.finished = false;
        try {
            Player p = Manager.createPlayer(getClass().getResourceAsStream("/" + track + ".mid"), "audio/midi");
            p.addPlayerListener(this);
            p.realize();
            p.setLoopCount(loop ? -1 : 1);
            p.setMediaTime(mediaTime);
            this.player = p;
            setVolume(this.level);
            p.start();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closing stops the player and frees it; a player that has reached its end is closed already.
     */
    public void stop() {
        if (this.player != null) {
            this.player.close();
            this.player = null;
        }
    }

    /**
     * Keeps the level (0..100) and sets it on the playing track.
     */
    public void setVolume(int level) {
        this.level = level;
        if (this.player != null) {
            VolumeControl control = (VolumeControl) this.player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(level);
            }
        }
    }

    /**
     * True once a track that does not loop has played to its end.
     */
    public boolean isFinished() {
        return this.finished;
    }

    public void playerUpdate(Player p, String event, Object data) {
        if (p == this.player && PlayerListener.END_OF_MEDIA.equals(event)) {
            this.finished = true;
        }
    }
}
