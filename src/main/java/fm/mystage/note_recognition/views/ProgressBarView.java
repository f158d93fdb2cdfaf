/*
 * Draws a semi-transparent black bar from the left edge whose width is percentage times the canvas
 * width, across the full height. setPercentage stores the fraction to draw and setFinished resets
 * it to zero; neither requests a redraw, so a new value shows on the next onDraw.
 */
package fm.mystage.note_recognition.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * ProgressBarView
 */
public class ProgressBarView extends View {

    private Context context = null;

    /**
     * Static, so setFinished on any instance sets it for every instance.
     */
    private static boolean finished = false;

    private Canvas canvas = null;
    // paint for the progress bar
    private Paint paint = null;
    // paint for the text
    private Paint textPaint = null;
    // percentage of the progress bar
    float percentage = 0;

    public ProgressBarView(Context context) {

        super(context);

        this.context = context;

        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setColor(Color.argb(128, 0, 0, 0));

        this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.textPaint.setColor(Color.WHITE);
        this.textPaint.setTextSize(30);
    }

    @Override
    public void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        this.canvas = canvas;

        drawProgressBar();
    }

    private void drawProgressBar() {

        // Percentage 0.25 on a 400-pixel-wide canvas fills x from 0 to 100.
        canvas.drawRect(0, 0, canvas.getWidth() * percentage, canvas.getHeight(), this.paint);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldW, int oldH) {

        super.onSizeChanged(width, height, oldW, oldH);
    }

    public void setPercentage(float percentage) {

        this.percentage = percentage;
    }

    public void setFinished() {

        this.percentage = 0;

        finished = true;
    }
}
