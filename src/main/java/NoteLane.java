/**
 * One lane of screen 7: a ring of note slots from head to tail, empty when head == tail. A note
 * leaves the lane through removeHead, which scores it by the grade it was given.
 */
public class NoteLane {

    /**
     * Points for one 8-pixel unit of a note graded 0, 1 and 2.
     */
    private static final int[] POINTS = {30, 50, 80};

    private GameCanvas canvas;
    public Note[] notes;
    public int head;
    public int tail;

    public NoteLane(GameCanvas canvas, int size) {
        this.canvas = canvas;
        this.notes = new Note[size];
        for (int i = 0; i < size; i++) {
            this.notes[i] = new Note();
        }
    }

    public int next(int index) {
        return (index + 1) % this.notes.length;
    }

    public boolean isEmpty() {
        return this.head == this.tail;
    }

    /**
     * Scores the head note when it was hit, clears its slot (length 0, grade -1, y 0) and moves
     * head on; an empty lane stays as it is.
     */
    public void removeHead() {
        if (isEmpty()) {
            return;
        }
        Note note = this.notes[this.head];
        if (note.grade >= 0) {
            GameCanvas.setScore(this.canvas, GameCanvas.getScore(this.canvas) + POINTS[note.grade] * note.length);
        }
        note.length = 0;
        note.grade = -1;
        note.pos.y = 0;
        this.head = next(this.head);
    }
}
