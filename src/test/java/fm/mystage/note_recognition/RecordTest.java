package fm.mystage.note_recognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import fm.mystage.mytranscription.TestAudio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w400dp-h1100dp")
public class RecordTest {

    @Test
    public void recordsConvertsAndAnalyses() throws Exception {
        App app = new App();
        App.grantMicrophone();
        App.microphone(TestAudio.aec());
        app.click(R.id.overlayButton);
        app.click(R.id.button_record);
        assertEquals(MainActivity.State.RECORDING, app.activity.getState());
        assertEquals(app.activity.getString(R.string.recording), app.text(R.id.overlayMessage));
        assertEquals("180", app.text(R.id.overlayMessage2));
        app.idle(1);
        assertEquals("179", app.text(R.id.overlayMessage2));
        app.idle(1);
        app.click(R.id.button_record);
        assertEquals(app.activity.getString(R.string.converting_record), app.text(R.id.overlayMessage));
        app.until(() -> app.activity.getState() == MainActivity.State.ANALYZING);
        assertTrue(app.files("music.wav").length() > 44 + 2 * 44100 * 3);
        app.until(() -> app.activity.getState() == MainActivity.State.RECORD_AVAILABLE);
        app.click(R.id.overlayButton);
        android.view.ViewGroup l = app.activity.findViewById(R.id.notesViewLayout);
        for (int i = 0; i < l.getChildCount(); i++) System.out.println("DBG child " + l.getChildAt(i) + " " + l.getChildAt(i).getWidth() + "x" + l.getChildAt(i).getHeight() + " lp=" + l.getChildAt(i).getLayoutParams().height);
        System.out.println("DBG layout " + l.getWidth() + "x" + l.getHeight() + " state " + app.activity.getState());
        com.google.android.material.floatingactionbutton.FloatingActionButton b = app.activity.findViewById(R.id.button_play);
        System.out.println("DBG fab alpha " + b.getAlpha() + " clickable " + b.isClickable() + " tint " + b.getBackgroundTintList());
        AppStart.screenshot(app.activity, "analysed.png");
    }
}
