/*
 * Exercises MainActivity's overlays through the App helper under Robolectric: the settings seek
 * bar and the detection level it stores, the how-to message, each drawer item and the intents or
 * overlays it opens, and which purchase items the drawer shows for given billing answers. Each
 * test builds its own App and dismisses the first overlay before acting. Billing answers and the
 * detection level are static, so they are put back after every test.
 */
package fm.mystage.note_recognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import fm.mystage.mytranscription.config.Settings;
import fm.mystage.note_recognition.billing.Billings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OverlaysTest {

    /**
     * Billings answers and Settings outlive a single activity, so each SKU is answered with all
     * flags false and the level set back to Level1, keeping one test's state out of the next.
     */
    @After
    public void reset() {
        for (Billings.Sku sku : Billings.Sku.values()) {
            Billings.answer(sku, false, false, false);
        }
        Settings.setDetectionLevel(fm.mystage.mytranscription.data.DetectionLevel.Level1);
    }

    /**
     * Builds the activity and clicks the overlay button once to dismiss the message shown at
     * start, leaving the main screen free for the test.
     */
    private App ready() {
        App app = new App();
        app.click(R.id.overlayButton);
        return app;
    }

    @Test
    public void settingsButtonOpensTheDetectionLevelSeekBarWhichSetsLevelsOneToFour() {
        App app = ready();
        app.click(R.id.settingsButton);
        assertTrue(app.visible(R.id.detectionLevelWrapper));
        assertEquals(app.activity.getString(R.string.adjustDetectionLevel), app.text(R.id.overlayMessage));
        SeekBar seekBar = app.activity.findViewById(R.id.detectionLevelSeekbar);
        assertEquals(0, seekBar.getProgress());
        assertEquals(3, seekBar.getMax());
        // Walks the seek bar down from 3 to 0; each progress p gives detection level p + 1 and a
        // required note percentage of 45 + 5 × (p + 1), so 3 gives level 4 and 65, and 0 gives
        // level 1 and 50.
        for (int progress = 3; progress >= 0; progress--) {
            seekBar.setProgress(progress);
            assertEquals(progress + 1, Settings.getDetectionLevel().getLevel());
            assertEquals(45 + 5 * (progress + 1), Settings.getInt("AUDIO_ANALYZER.REQUIRED_NOTE_PERCENTAGE"));
        }
        // Leaves progress at 2 before closing, so reopening can show that the bar keeps its value
        // rather than resetting to 0.
        seekBar.setProgress(2);
        app.click(R.id.overlayButton);
        assertFalse(app.visible(R.id.detectionLevelWrapper));
        assertFalse(app.visible(R.id.overlayLayoutWrapper));

        app.click(R.id.settingsButton);
        assertEquals(2, seekBar.getProgress());
        // A second click on the settings button closes the overlay it opened, so the button
        // toggles.
        app.click(R.id.settingsButton);
        assertFalse(app.visible(R.id.overlayLayoutWrapper));
    }

    @Test
    public void howToOpensAndCloses() {
        App app = ready();
        app.click(R.id.howToButton);
        assertEquals(app.activity.getString(R.string.how_to), app.text(R.id.overlayMessage));
        assertEquals(app.activity.getString(R.string.close), app.text(R.id.overlayButton));
        app.click(R.id.overlayButton);
        assertFalse(app.visible(R.id.overlayLayoutWrapper));
        app.click(R.id.howToButton);
        assertTrue(app.visible(R.id.overlayLayoutWrapper));
        app.click(R.id.howToButton);
        assertFalse(app.visible(R.id.overlayLayoutWrapper));
    }

    /**
     * Opens the drawer without animation, so one idle is enough for it to count as open. After the
     * menu action, frames() draws for a second, because the closing animation only advances when
     * the screen is drawn. The drawer must end up closed.
     */
    private void drawer(App app, int item) {
        DrawerLayout drawer = app.activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        app.idle();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        NavigationView navigation = app.activity.findViewById(R.id.nav_view);
        navigation.getMenu().performIdentifierAction(item, 0);
        app.frames();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void drawerSharesOpensPrivacyRatesAndShowsAbout() {
        App app = ready();
        drawer(app, R.id.nav_share);
        // Share goes through a chooser, so the plain-text SEND intent with the share string is
        // read from the chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(app.activity.getString(R.string.share), share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

        drawer(app, R.id.nav_privacy);
        assertEquals("https://app-site.example/Apps/Note-and-Chord-Recognition",
                shadowOf(app.activity).getNextStartedActivity().getData().toString());

        drawer(app, R.id.nav_rate);
        // Rating records rated = 1 in the activity's private preferences before it opens the store
        // page.
        assertEquals(1, app.activity.getPreferences(Context.MODE_PRIVATE).getInt("rated", 0));
        assertEquals("market://details?id=fm.mystage.note_recognition",
                shadowOf(app.activity).getNextStartedActivity().getData().toString());

        drawer(app, R.id.nav_about);
        assertEquals(app.activity.getString(R.string.about), app.text(R.id.overlayMessage));
        app.click(R.id.overlayButton);
        assertFalse(app.visible(R.id.overlayLayoutWrapper));

        // Load opens the load overlay, shown here by its close button becoming visible.
        drawer(app, R.id.nav_load);
        assertTrue(app.visible(R.id.close_overlay));
    }

    /**
     * Reads the visibility of the four purchase items in a fixed order: ad free, long records,
     * save, premium.
     */
    private static boolean[] purchaseItems(App app) {
        Menu menu = ((NavigationView) app.activity.findViewById(R.id.nav_view)).getMenu();
        int[] ids = {R.id.nav_purchase_ad_free, R.id.nav_purchase_long_records, R.id.nav_purchase_save, R.id.nav_purchase_premium};
        boolean[] visible = new boolean[ids.length];
        for (int i = 0; i < ids.length; i++) {
            visible[i] = menu.findItem(ids[i]).isVisible();
        }
        return visible;
    }

    private static int bottomMargin(App app) {
        return ((RelativeLayout.LayoutParams) app.activity.findViewById(R.id.progressBarViewLayout).getLayoutParams()).bottomMargin;
    }

    /**
     * With no answers, every purchase item is hidden and the progress bar keeps its usual bottom
     * margin. A SKU answered with only its first flag set shows its item, while one whose second
     * flag is also set stays hidden. Premium is never answered and stays hidden. Once ad free has
     * its second flag set, its item hides and the margin drops to 0.
     */
    @Test
    public void purchaseItemsShowOnlyWithAPriceAndWhileNotOwned() {
        App app = ready();
        assertEquals("[false, false, false, false]", java.util.Arrays.toString(purchaseItems(app)));
        assertEquals(app.activity.getResources().getDimensionPixelSize(R.dimen.progressBarMarginBottom), bottomMargin(app));

        Billings.answer(Billings.Sku.adFree, true, false, false);
        Billings.answer(Billings.Sku.longRecords, true, false, false);
        Billings.answer(Billings.Sku.save, true, true, false);
        // A fresh App is built after each change of answers, so the drawer menu reflects the new
        // answers.
        app = ready();
        assertEquals("[true, true, false, false]", java.util.Arrays.toString(purchaseItems(app)));

        Billings.answer(Billings.Sku.adFree, true, true, false);
        app = ready();
        assertEquals("[false, true, false, false]", java.util.Arrays.toString(purchaseItems(app)));
        assertEquals(0, bottomMargin(app));
    }
}
