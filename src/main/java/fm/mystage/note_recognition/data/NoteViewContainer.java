package fm.mystage.note_recognition.data;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * One staff container of the notes view: its bitmap, the canvas drawing on it and its offset from
 * the top of the view.
 */
public class NoteViewContainer {

    private Bitmap bitmap;
    private Canvas canvas;
    /**
     * Has no setter, so replacing the bitmap or canvas keeps the container in its place.
     */
    private int offsetTop;

    /**
     * Bitmap and canvas are kept as given.
     */
    public NoteViewContainer(Bitmap bitmap, Canvas canvas, int offsetTop) {
        this.bitmap = bitmap;
        this.canvas = canvas;
        this.offsetTop = offsetTop;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Canvas getCanvas() {
        return canvas;
    }

    public void setCanvas(Canvas canvas) {
        this.canvas = canvas;
    }

    public int getOffsetTop() {
        return offsetTop;
    }
}
