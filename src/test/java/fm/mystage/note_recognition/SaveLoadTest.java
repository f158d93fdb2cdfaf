/*
 * Saves two named takes of a recorded analysis, then loads one whose audio was replaced by silence
 * and expects its stored analysis to be replayed. Removing a save deletes its files and its list
 * entry, and a save whose files are missing is left out of the load list. Saves are written as
 * save_-prefixed files in the app's files folder, and readSaves is the activity's own record of
 * them.
 */
package fm.mystage.note_recognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import fm.mystage.mytranscription.TestAudio;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1100dp")
public class SaveLoadTest {

    /**
     * Opens the save dialog, types the name and presses save; the dialog must be showing first.
     */
    private static void save(App app, String name) {
        app.click(R.id.saveButton);
        assertTrue(app.visible(R.id.saveName));
        ((EditText) app.activity.findViewById(R.id.saveName)).setText(name);
        app.click(R.id.save_files);
    }

    /**
     * Collects the button text of each row of the load overlay, in row order.
     */
    private static List<String> listed(App app) {
        LinearLayout items = app.activity.findViewById(R.id.load_overlay_items);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < items.getChildCount(); i++) {
            names.add(((Button) items.getChildAt(i).findViewById(R.id.load_overlay_item)).getText().toString());
        }
        return names;
    }

    /**
     * Opens the drawer without animation and picks Load, then draws frames so the drawer's closing
     * animation completes.
     */
    private static void openLoad(App app) {
        ((DrawerLayout) app.activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        app.idle();
        ((NavigationView) app.activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_load, 0);
        app.frames();
    }

    /**
     * Lists only the files the saves wrote, all starting with save_.
     */
    private static String[] savedFiles(App app) {
        return app.activity.getFilesDir().list((dir, name) -> name.startsWith("save_"));
    }

    @Test
    public void savesNamedRecordingsThenLoadsAndRemovesThem() throws Exception {
        App app = new App().recordAndAnalyse();
        app.click(R.id.overlayButton);

        // An empty name keeps the dialog open and writes nothing. A real name then closes the
        // overlay.
        save(app, "");
        assertTrue(app.visible(R.id.saveName));
        assertEquals(0, savedFiles(app).length);
        ((EditText) app.activity.findViewById(R.id.saveName)).setText("First take");
        app.click(R.id.save_files);
        assertFalse(app.visible(R.id.overlayTemplate));
        Thread.sleep(1100); // file names count whole seconds of the real clock
        save(app, "Second take");
        // Two saves give four files, two per save: the .wav and .json used below.
        assertEquals(4, savedFiles(app).length);
        assertEquals(2, app.activity.readSaves().size());

        // the second save's audio is replaced by silence: loading it replays the stored analysis
        String second = null;
        // Takes the greatest file name as the second save, relying on the names differing by the
        // later second count.
        for (String file : savedFiles(app)) {
            if (second == null || file.compareTo(second) > 0) {
                second = file;
            }
        }
        second = second.substring(0, second.lastIndexOf('.'));
        // Overwrites the second save's audio with the same number of silent samples, so notes seen
        // after loading can only come from the stored .json.
        TestAudio.wav(app.files(second + ".wav"), new short[TestAudio.aec().length]);
        assertTrue(app.files(second + ".json").exists());

        openLoad(app);
        List<String> names = listed(app);
        assertEquals(2, names.size());
        assertTrue(names.contains("First take") && names.contains("Second take"));
        LinearLayout items = app.activity.findViewById(R.id.load_overlay_items);
        MediaPlayer recorded = app.player;
        items.getChildAt(names.indexOf("Second take")).findViewById(R.id.load_overlay_item).performClick();
        app.idle();
        // Loading releases the player of the recording, leaving it in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(recorded).getState());
        assertFalse(app.visible(R.id.overlayTemplate));
        app.until(() -> app.analyzer().restart() && app.activity.getState() == MainActivity.State.RECORD_AVAILABLE);
        app.click(R.id.overlayButton);
        assertTrue(app.notePixels() > 500);
        // The loaded audio has as many samples as the original take.
        assertEquals(TestAudio.aec().length, app.analyzer().getAudioData().getAudioData().length);

        // a save whose files are gone is not listed; remove deletes files and entry
        openLoad(app);
        items = app.activity.findViewById(R.id.load_overlay_items);
        // Removing First take leaves one listed save, one entry in readSaves and Second take's two
        // files.
        items.getChildAt(listed(app).indexOf("First take")).findViewById(R.id.remove_load_overlay_item).performClick();
        app.idle();
        assertEquals(List.of("Second take"), listed(app));
        assertEquals(1, app.activity.readSaves().size());
        assertEquals(2, savedFiles(app).length);
        // Deleting the .json of the remaining save is enough for the load list to come up empty.
        new File(app.activity.getFilesDir(), second + ".json").delete();
        app.click(R.id.close_overlay);
        openLoad(app);
        assertTrue(listed(app).isEmpty());
        app.click(R.id.close_overlay);
        assertFalse(app.visible(R.id.overlayTemplate));
    }
}
