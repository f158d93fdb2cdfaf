/*
 * Covers recording end to end through App: refusal without the microphone permission, the
 * countdown, the stop by button or at zero, conversion to WAV and analysis, and what the screen
 * shows afterwards. It also covers stopping and restarting analysis, the rating prompt on later
 * records, and page buttons for long recordings. App.duration and the long-records answer are
 * static and are put back after each test.
 */
package fm.mystage.note_recognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import fm.mystage.note_recognition.billing.Billings;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * A tall screen, so the notes and buttons fit when their pixels and clickability are checked.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1100dp")
public class RecordTest {

    /**
     * Static state shared with other tests: the reported media duration goes back to 3250 ms and
     * long records back to unanswered.
     */
    @After
    public void reset() {
        App.duration = 3250;
        Billings.answer(Billings.Sku.longRecords, false, false, false);
    }

    /**
     * grantMicrophone is not called, so the permission is missing. Record must toast, issue a new
     * permission request distinct from the one made at start, and leave the state at NO_RECORD.
     */
    @Test
    public void recordingWithoutThePermissionToastsAndAsksAgain() {
        App app = new App();
        ShadowActivity.PermissionsRequest first = shadowOf(app.activity).getLastRequestedPermission();
        app.click(R.id.overlayButton);
        app.click(R.id.button_record);
        assertEquals(app.activity.getString(R.string.no_permissions), ShadowToast.getTextOfLatestToast());
        assertNotSame(first, shadowOf(app.activity).getLastRequestedPermission());
        assertEquals(MainActivity.State.NO_RECORD, app.activity.getState());
    }

    @Test
    public void recordsWithACountdownConvertsAndAnalysesIntoNotes() throws Exception {
        App app = new App().startRecording();
        assertEquals(MainActivity.State.RECORDING, app.activity.getState());
        assertFalse(app.activity.findViewById(R.id.button_play).isClickable());
        assertEquals(app.activity.getString(R.string.recording), app.text(R.id.overlayMessage));
        // The countdown starts at 180 and drops by one per second of looper time.
        assertEquals("180", app.text(R.id.overlayMessage2));
        app.idle(1);
        assertEquals("179", app.text(R.id.overlayMessage2));
        app.idle(2);
        app.click(R.id.button_record);
        assertEquals(app.activity.getString(R.string.converting_record), app.text(R.id.overlayMessage));
        app.until(() -> app.activity.getState() == MainActivity.State.ANALYZING);
        // Three seconds of 16-bit mono audio at 44100 Hz is 2 × 44100 × 3 = 264600 bytes, plus the
        // 44-byte header.
        assertTrue(app.files("music.wav").length() > 44 + 2 * 44100 * 3);
        assertTrue(app.player != null);
        assertEquals(app.activity.getString(R.string.analyzing), app.text(R.id.overlayMessage));
        View progressBar = ((ViewGroup) app.activity.findViewById(R.id.progressBarViewLayout)).getChildAt(0);
        // The progress bar keeps its fill in a private percentage field, read by reflection. The
        // highest value seen while polling is kept, since the bar may be reset once analysis ends.
        Field percentage = progressBar.getClass().getDeclaredField("percentage");
        percentage.setAccessible(true);
        float[] filled = {0};
        app.until(() -> {
            try {
                filled[0] = Math.max(filled[0], percentage.getFloat(progressBar));
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
            return app.activity.getState() == MainActivity.State.RECORD_AVAILABLE;
        });
        assertTrue(filled[0] > 0.2f);

        // after the first analysis the detection level settings open
        assertTrue(app.visible(R.id.detectionLevelWrapper));
        app.click(R.id.overlayButton);
        // More than 500 pixels in the notes' colours means notes were drawn.
        assertTrue(app.notePixels() > 500);
        for (int id : new int[]{R.id.button_record, R.id.button_play, R.id.button_analyze, R.id.button_zoom, R.id.openWebAppButton}) {
            assertTrue(app.activity.findViewById(id).isClickable());
        }
    }

    @Test
    public void recordingStopsItselfWhenTheCountdownReachesZero() throws Exception {
        App app = new App().startRecording();
        // After 180 s of looper time the countdown shows 1. One more second stops the recording
        // without a click and starts conversion.
        app.idle(180);
        assertEquals("1", app.text(R.id.overlayMessage2));
        app.idle(1);
        assertEquals(app.activity.getString(R.string.converting_record), app.text(R.id.overlayMessage));
        app.until(() -> app.activity.getState() == MainActivity.State.RECORD_AVAILABLE);
    }

    @Test
    public void analyzeStopsARunningAnalysisAndStartsAgainFromAResetView() throws Exception {
        App app = new App().recordAndAnalyse();
        app.click(R.id.overlayButton);
        app.click(R.id.button_analyze);
        assertEquals(MainActivity.State.ANALYZING, app.activity.getState());
        // Waits until the analyzer is really running, so the second click tests stopping a live
        // analysis rather than one not yet started.
        app.until(() -> app.analyzer().isAnalyzing());
        app.click(R.id.button_analyze);
        assertEquals(MainActivity.State.RECORD_AVAILABLE, app.activity.getState());
        app.until(() -> !app.analyzer().isAnalyzing());
        // the stopped analysis thread ends by opening the detection settings; only then start again
        app.until(() -> app.visible(R.id.detectionLevelWrapper));
        app.click(R.id.overlayButton);

        app.click(R.id.button_analyze);
        app.until(() -> app.activity.getState() == MainActivity.State.RECORD_AVAILABLE && !app.analyzer().isAnalyzing());
        app.click(R.id.overlayButton);
        assertTrue(app.notePixels() > 500);
    }

    @Test
    public void laterAnalysesBlinkTheSettingsButtonAndAskForARating() throws Exception {
        // Seeds recordCounter = 2 in the "MainActivity" preferences before the activity is built.
        // Those are the preferences getPreferences returns for this activity, so the next analysis
        // counts as a later one.
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .edit().putInt("recordCounter", 2).commit();
        App app = new App().recordAndAnalyse();
        // On a later analysis the settings do not open. Instead the settings button gets a colour
        // filter and the rating request is shown.
        assertFalse(app.visible(R.id.detectionLevelWrapper));
        assertTrue(((ImageButton) app.activity.findViewById(R.id.settingsButton)).getColorFilter() != null);
        assertEquals(app.activity.getString(R.string.plz_rate), app.text(R.id.overlayMessage));
        app.click(R.id.overlayButton);
        // OK on the rating request stores rated = 1 and opens the store page. Three seconds later
        // the settings button's filter is gone.
        assertEquals(1, app.activity.getPreferences(Context.MODE_PRIVATE).getInt("rated", 0));
        assertEquals("market://details?id=fm.mystage.note_recognition",
                shadowOf(app.activity).getNextStartedActivity().getData().toString());
        app.idle(3);
        assertNull(((ImageButton) app.activity.findViewById(R.id.settingsButton)).getColorFilter());
    }

    @Test
    public void longRecordingsGetPageButtons() throws Exception {
        // Long records answered with only the second flag set, and a reported length of 25000 ms,
        // give three page buttons.
        Billings.answer(Billings.Sku.longRecords, false, true, false);
        App.duration = 25000;
        App app = new App().recordAndAnalyse();
        app.click(R.id.overlayButton);
        // Called for its layout effect, so the page buttons exist before they are counted.
        app.notePixels();
        LinearLayout pages = app.activity.findViewById(R.id.pagesLinearLayout);
        assertEquals(3, pages.getChildCount());
        // The button at index 1 switches the notes view to page 2.
        pages.getChildAt(1).performClick();
        app.idle();
        assertEquals(2, ((fm.mystage.note_recognition.views.NotesView) ((android.view.ViewGroup) app.activity.findViewById(R.id.notesViewLayout)).getChildAt(0)).getPage());
    }
}
