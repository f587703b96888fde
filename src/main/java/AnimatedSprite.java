import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames and anims read from a .sprite resource, drawn from one image. Layout: the frame count
 * (byte), then for each frame its region x, y, width, height (shorts) and its time in ticks
 * (byte); the anim count (byte), then for each anim its length (byte) and its frame indices
 * (bytes). Each slot plays one anim on its own.
 */
public class AnimatedSprite {

    private short[][] frames;
    private byte[][] anims;
    private Image image;
    private int[] anim;
    private int[] pos;
    private int[] shown;// paints of the current frame
    private boolean[] loop;
    private boolean[] active;
    private boolean[] keep;// false: the slot goes inactive after its anim's last frame

    public AnimatedSprite(String path, Image image, int slots) {
        this.image = image;
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
            this.frames = new short[in.readByte()][5];
            for (int i = 0; i < this.frames.length; i++) {
                for (int j = 0; j < 4; j++) {
                    this.frames[i][j] = in.readShort();
                }
                this.frames[i][4] = in.readByte();
            }
            this.anims = new byte[in.readByte()][];
            for (int i = 0; i < this.anims.length; i++) {
                this.anims[i] = new byte[in.readByte()];
                in.readFully(this.anims[i]);
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.anim = new int[slots];
        this.pos = new int[slots];
        this.shown = new int[slots];
        this.loop = new boolean[slots];
        this.active = new boolean[slots];
        this.keep = new boolean[slots];
        for (int i = 0; i < slots; i++) {
            this.active[i] = true;
            this.keep[i] = true;
        }
    }

    public void setAnim(int anim, boolean loop, int slot) {
        this.loop[slot] = loop;
        setAnim(anim, slot);
    }

    public void setAnim(int anim, int slot) {
        this.anim[slot] = anim;
        setFrame(0, slot);
    }

    public void setFrame(int frame, int slot) {
        this.pos[slot] = frame;
        this.shown[slot] = 0;
    }

    public int getAnim(int slot) {
        return this.anim[slot];
    }

    public int getPos(int slot) {
        return this.pos[slot];
    }

    public int getLength(int slot) {
        return this.anims[this.anim[slot]].length;
    }

    /**
     * One frame on. Past the last frame a looping anim starts again and any other stays on its
     * last frame; a slot whose keep is cleared goes inactive there instead.
     */
    public void advance(int slot) {
        this.shown[slot] = 0;
        if (this.pos[slot] < getLength(slot) - 1) {
            this.pos[slot]++;
        } else if (!this.keep[slot]) {
            this.active[slot] = false;
        } else if (this.loop[slot]) {
            this.pos[slot] = 0;
        }
    }

    /**
     * True once the current frame has been drawn for its time.
     */
    public boolean isFinished(int slot) {
        return this.shown[slot] >= this.frames[this.anims[this.anim[slot]][this.pos[slot]]][4];
    }

    /**
     * Set while a long note is held: the slot stays shown after its anim ends. Cleared, the slot
     * plays its anim once.
     */
    public void setKeep(boolean keep, int slot) {
        this.keep[slot] = keep;
    }

    public void setActive(boolean active, int slot) {
        this.active[slot] = active;
    }

    public boolean isActive(int slot) {
        return this.active[slot];
    }

    /**
     * Draws the slot's current frame centred on (x, y) when the slot is active.
     */
    public void draw(Graphics g, int x, int y, int slot) {
        if (!this.active[slot]) {
            return;
        }
        short[] f = this.frames[this.anims[this.anim[slot]][this.pos[slot]]];
        g.drawRegion(this.image, f[0], f[1], f[2], f[3], 0, x, y, Graphics.HCENTER | Graphics.VCENTER);
        this.shown[slot]++;
    }

    public Image getImage() {
        return this.image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public void release() {
        this.image = null;
    }
}
