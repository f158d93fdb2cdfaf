package fm.mystage.note_recognition;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToastPresenter;

import fm.mystage.mytranscription.TestAudio;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives MainActivity as a user would, with the device's part played here: the permission, the
 * microphone (a harmonic tone, then silence at its real pace) and the player's media info.
 */
public class App {

    /** A text toast with its own view, as the app's target SDK 29 gets on a device. */
    @Implements(Toast.class)
    public static class DeviceToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            Toast toast = ShadowToast.makeText(context, text, duration);
            toast.setView(ToastPresenter.getTextToastView(context, text));
            return toast;
        }
    }

    /** The player's playback parameters, which Robolectric's player leaves out. */
    @Implements(MediaPlayer.class)
    public static class Player extends ShadowMediaPlayer {
        /**
         * Starts at normal speed, so getSpeed reads 1 until the app sets other parameters.
         */
        private PlaybackParams params = new PlaybackParams().setSpeed(1f);

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return params;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            this.params = params;
        }
    }

    public final MainActivity activity;
    /** The player made last, and the duration in ms that the player reports for any file. */
    public MediaPlayer player;
    /**
     * Static so a test can set it before the constructor, and the provider reads it on every call;
     * RecordTest resets it to 3250 after each test.
     */
    public static int duration = 3250;

    public App() {
        // Both hooks are installed before the activity is built, as its player may be created and
        // asked for its duration during setup.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(duration, 0));
        // Keeps only the latest player; loading a save or recording again replaces it.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> this.player = player);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs what setup posted to the main looper, so the first screen is up before a test
        // clicks.
        idle();
    }

    public static void grantMicrophone() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /** The microphone hears the samples once, then silence as fast as a real one. */
    public static void microphone(short[] samples) {
        // A one-element array, as the anonymous class can only capture effectively final locals
        // yet must move the read position on.
        int[] position = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                int read = 0;
                while (read < size && position[0] < samples.length) {
                    buffer[offset + read++] = samples[position[0]++];
                }
                // Once the samples run out, each read blocks for as long as size samples last at
                // TestAudio.RATE, plus 1 ms so a small read still waits; 4410 samples at 44100 Hz
                // sleep 101 ms. The buffer is then filled with zeros.
                if (read == 0) {
                    try {
                        Thread.sleep(size * 1000L / TestAudio.RATE + 1);
                    } catch (InterruptedException e) {
                        // An interrupted read reports nothing read, so the recording thread can
                        // stop.
                        return 0;
                    }
                    java.util.Arrays.fill(buffer, offset, offset + size, (short) 0);
                    read = size;
                }
                return read;
            }
        });
    }

    public void idle() {
        ShadowLooper.idleMainLooper();
    }

    public void idle(int seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    /** Runs the main looper on, 100 ms at a time, until the condition holds (a minute at most). */
    public void until(BooleanSupplier condition) throws InterruptedException {
        // The real clock, since analysis runs on other threads that the looper's clock does not
        // move.
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The short real sleep lets background threads get on before the looper's clock moves
            // another 100 ms.
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    public void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    public String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public boolean visible(int id) {
        View view = activity.findViewById(id);
        // isShown also checks the parents, so a view inside a hidden overlay counts as not
        // visible.
        return view != null && view.getVisibility() == View.VISIBLE && view.isShown();
    }

    /** Draws the screen frame by frame for a second, as animations such as the drawer's advance when it draws. */
    public void frames() {
        // Any size will do, as the drawing only advances animations: 60 frames of 16 ms make about
        // a second.
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 60; frame++) {
            activity.getWindow().getDecorView().draw(canvas);
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
    }

    /** The pixels of the screen that have one of the notes' colours. */
    public int notePixels() throws Exception {
        Bitmap screen = AppStart.screenshot(activity, "notes.png");
        int count = 0;
        for (int x = 0; x < screen.getWidth(); x++) {
            for (int y = 0; y < screen.getHeight(); y++) {
                int pixel = screen.getPixel(x, y);
                // Exact ARGB matches only, so blended edge pixels are not counted.
                if (pixel == 0xFF34E322 || pixel == 0xFFC8E72B || pixel == 0xFFFDE144 || pixel == 0xFFFFBC09) {
                    count++;
                }
            }
        }
        return count;
    }

    /** The app's analyzer, which the activity keeps to itself. */
    public fm.mystage.note_recognition.core.Analyzer analyzer() {
        try {
            // Found by field name, so renaming the activity's field fails here at run time.
            java.lang.reflect.Field field = MainActivity.class.getDeclaredField("analyzer");
            field.setAccessible(true);
            return (fm.mystage.note_recognition.core.Analyzer) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public File files(String name) {
        return new File(activity.getFilesDir(), name);
    }

    /** With the microphone granted and hearing A, E and C: OK on the volume message, then Record. */
    public App startRecording() {
        grantMicrophone();
        microphone(TestAudio.aec());
        // The first click dismisses the volume message before Record is pressed.
        click(R.id.overlayButton);
        click(R.id.button_record);
        return this;
    }

    /** Recording for two seconds, Record again, and the analysis to its end. */
    public App recordAndAnalyse() throws InterruptedException {
        startRecording();
        // Two seconds of looper time; the microphone gives the tone first, then silence.
        idle(2);
        click(R.id.button_record);
        // Waits for the analysis to start before waiting for it to end; otherwise the second wait
        // could pass while the record is still being converted.
        until(() -> activity.getState() == MainActivity.State.ANALYZING);
        until(() -> activity.getState() != MainActivity.State.ANALYZING);
        return this;
    }
}
