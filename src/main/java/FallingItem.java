/**
 * An item falling over the stage on stage kinds 1 and 3.
 */
public class FallingItem {

    private int kind;
    private int x;
    private int y;
    private int speed;
    private boolean active;

    /**
     * size is not used: every item is drawn from one 17-pixel cell of its kind.
     */
    public void spawn(int kind, int x, int y, int size, int speed) {
        this.kind = kind;
        this.x = x;
        this.y = y;
        this.speed = speed;
        this.active = true;
    }

    public void move() {
        if (this.active) {
            this.y += this.speed;
        }
    }

    /**
     * True once the item has fallen out of the 240-pixel field.
     */
    public boolean isFinished() {
        return this.active && this.y > 240;
    }

    public void deactivate() {
        this.active = false;
    }

    public boolean isActive() {
        return this.active;
    }

    public int getKind() {
        return this.kind;
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }
}
