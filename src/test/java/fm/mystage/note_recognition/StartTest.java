/*
 * Drives the app's first launch under Robolectric. It checks that the microphone permission is
 * requested and the volume overlay is shown. It then presses the overlay button and checks that
 * the guide appears and the state is NO_RECORD. Of the controls checked, only the record button
 * takes clicks. Finally, it checks that the waiting screen is gone after idling.
 */
package fm.mystage.note_recognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startAsksForTheMicrophoneShowsTheVolumeMessageAndThenTheGuide() {
        App app = new App();
        // getLastRequestedPermission holds only the most recent permission request, so a later
        // request during startup would replace the one checked here.
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));
        assertEquals(app.activity.getString(R.string.noise_detection_volume), app.text(R.id.overlayMessage));
        assertEquals(app.activity.getString(R.string.noise_detection_volume_okay), app.text(R.id.overlayButton));
        assertFalse(app.visible(R.id.guide));
        assertNotNull(app.activity.findViewById(R.id.waitingscreen));

        app.click(R.id.overlayButton);
        assertTrue(app.visible(R.id.guide));
        assertFalse(app.visible(R.id.overlayLayoutWrapper));
        assertEquals(MainActivity.State.NO_RECORD, app.activity.getState());
        for (int id : new int[]{R.id.button_play, R.id.button_analyze, R.id.button_zoom, R.id.openWebAppButton}) {
            assertFalse(app.activity.findViewById(id).isClickable());
        }
        View record = app.activity.findViewById(R.id.button_record);
        assertTrue(record.isClickable());
        // A delta of 0 demands exactly full opacity, not just near it.
        assertEquals(1f, record.getAlpha(), 0);

        // Right after the click the waiting screen still exists. After idle(4), findViewById
        // returns null, so the screen is removed from the view tree rather than merely hidden.
        app.idle(4);
        assertNull(app.activity.findViewById(R.id.waitingscreen));
    }
}
