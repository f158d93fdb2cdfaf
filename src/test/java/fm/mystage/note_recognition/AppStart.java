package fm.mystage.note_recognition;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as its host here, Robolectric, launches it: MainActivity is created and started,
 * the main looper runs past the 4 s waiting screen, and the screen is written to screen.png in
 * the working folder (target/ under Maven). Run it with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Five seconds of looper time get past the 4 s waiting screen with a margin.
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        screenshot(activity, "screen.png");
    }

    /** Draws the screen twice, with a layout pass between, as the notes view sizes itself when it draws. */
    static Bitmap screenshot(MainActivity activity, String file) throws Exception {
        View screen = activity.getWindow().getDecorView();
        // Sized from the decor view, so layout must have run in setup; a zero width or height
        // makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The first draw lets the notes view size itself; the layout it asks for runs here, so the
        // second draw shows it sized.
        ShadowLooper.idleMainLooper();
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working folder, and an existing file is overwritten.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return bitmap;
    }
}
