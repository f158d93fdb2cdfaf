/*
 * Records and analyses a short take, then drives playback through the buttons, the seek bar and
 * touches on the notes, and checks the state, the player position and the seek bar progress at
 * each step. A second test cycles the zoom button through its speeds and checks the label, the
 * toast and the player speed for each.
 */
package fm.mystage.note_recognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * A tall 400 × 1100 dp screen fits the notes. App.Player supplies the playback params that
 * Robolectric's player lacks, and DeviceToast gives text toasts a view.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1100dp", shadows = {App.Player.class, App.DeviceToast.class})
public class PlaybackTest {

    @Test
    public void playsPausesSeeksAndRewindsAtTheEnd() throws Exception {
        App app = new App().recordAndAnalyse();
        app.click(R.id.overlayButton);
        SeekBar seekBar = app.activity.findViewById(R.id.seekBar);
        // The seek bar's maximum is the 3250 ms that App's media info provider reports as the
        // duration.
        assertEquals(3250, seekBar.getMax());

        app.click(R.id.button_play);
        assertEquals(MainActivity.State.PLAYING, app.activity.getState());
        assertTrue(app.visible(R.id.button_pause));
        app.idle(1);
        assertTrue(app.player.isPlaying());
        // After one second of looper time, progress should be about 1000 ms, within 20.
        assertEquals(1000, seekBar.getProgress(), 20);

        app.click(R.id.button_pause);
        assertEquals(MainActivity.State.PAUSED, app.activity.getState());
        assertTrue(app.visible(R.id.button_play));
        // Pausing is checked by an unchanged player position across another second of idling.
        int paused = app.player.getCurrentPosition();
        app.idle(1);
        assertEquals(paused, app.player.getCurrentPosition());

        // dragging the seek bar
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        // Calling the listener directly stands in for a finger drag. The stop callback is what
        // should move the player to the new progress of 2000.
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(2000);
        drag.onStopTrackingTouch(seekBar);
        app.idle();
        assertEquals(2000, app.player.getCurrentPosition());

        // touching the notes: the middle of the first staff, a quarter into its two seconds
        View notes = ((ViewGroup) app.activity.findViewById(R.id.notesViewLayout)).getChildAt(0);
        // Called only for its effect: the screenshot draws the screen twice with a layout pass
        // between, so the notes view has its size before it is touched.
        app.notePixels();
        // Per the comment above, the first staff starts at x = 150 and spans two seconds, so a
        // quarter of its width lands at 0.25 × 2000 = 500 ms, which the assertion below expects.
        float x = 150 + (notes.getWidth() - 150) / 4f;
        long now = SystemClock.uptimeMillis();
        notes.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 300, 0));
        notes.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 300, 0));
        app.idle();
        assertEquals(500, app.player.getCurrentPosition());

        // playing on to the end rewinds
        app.click(R.id.button_play);
        // Four seconds is more than the 3250 − 500 = 2750 ms left, so playback reaches the end,
        // and the end returns both position and progress to 0.
        app.idle(4);
        assertEquals(MainActivity.State.RECORD_AVAILABLE, app.activity.getState());
        assertEquals(0, app.player.getCurrentPosition());
        assertEquals(0, seekBar.getProgress());
    }

    @Test
    public void zoomCyclesTheSpeedAndTheNotesZoom() throws Exception {
        App app = new App().recordAndAnalyse();
        app.click(R.id.overlayButton);
        // Each click moves to the next zoom, 2, 4, then 1. The label, the toast's 100 / zoom
        // percentage (50, 25, 100) and the player speed must all follow.
        String[] labels = {"Speed\n50%", "Speed\n25%", "Speed\n100%"};
        float[] speeds = {0.5f, 0.25f, 1f};
        int[] zooms = {2, 4, 1};
        for (int i = 0; i < 3; i++) {
            app.click(R.id.button_zoom);
            assertEquals(labels[i], app.text(R.id.button_zoom_text));
            assertEquals("New zoom factor: " + zooms[i] + "x.\nChanged audio speed to " + (100 / zooms[i]) + "%.", ShadowToast.getTextOfLatestToast());
            assertEquals(speeds[i], app.player.getPlaybackParams().getSpeed(), 0);
        }
    }
}
