/*
 * Starts an HTTPS notes service on port 443 once for the whole class, then has the app record,
 * analyse and open its export page. The first openWebAppButton press is dismissed with the second
 * overlay button. The second press leads to a VIEW intent. The service must hold exactly the app's
 * analysis string, with at least one detection of positive duration. Fetching the intent's address
 * must return that same JSON.
 */
package fm.mystage.note_recognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import notesservice.NotesService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/**
 * With Conscrypt off, the JVM's default TLS provider and trust store handle the HTTPS connections.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class WebAppTest {

    private static NotesService service;

    @BeforeClass
    public static void startService() throws Exception {
        // The key store is looked up beside the JVM's trust store file. If
        // javax.net.ssl.trustStore is unset, new File gets null and throws.
        String stubs = new File(System.getProperty("javax.net.ssl.trustStore")).getParent();
        // Port 443 is needed because the opened address names no port, so HTTPS uses its default.
        service = new NotesService(443, stubs + "/notes-service.p12");
    }

    @AfterClass
    public static void stopService() {
        service.stop();
    }

    @Test
    public void uploadsTheAnalysisAndOpensItsExportPage() throws Exception {
        App app = new App().recordAndAnalyse();
        app.click(R.id.overlayButton);

        app.click(R.id.openWebAppButton);
        assertEquals(app.activity.getString(R.string.open_web_app_text), app.text(R.id.overlayMessage));
        assertEquals(app.activity.getString(R.string.close), app.text(R.id.overlayButton2));
        app.click(R.id.overlayButton2);
        assertFalse(app.visible(R.id.overlayLayoutWrapper));

        app.click(R.id.openWebAppButton);
        assertEquals(app.activity.getString(R.string.open_web_app_button), app.text(R.id.overlayButton));
        // Clearing earlier starts ensures the intent read below comes from this press.
        shadowOf(app.activity).clearNextStartedActivities();
        app.click(R.id.overlayButton);
        // The started activity is polled for, since it may not exist immediately after the click.
        app.until(() -> shadowOf(app.activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        String address = intent.getData().toString();
        assertTrue(address, address.startsWith("https://export-site.example/"));
        assertFalse(app.visible(R.id.overlayLayoutWrapper));

        String uploaded = service.analysis(address.substring(address.lastIndexOf('/') + 1));
        assertEquals(app.analyzer().getAnalysisAsString(), uploaded);
        JsonNode detections = new ObjectMapper().readTree(uploaded).get("detections");
        // A single detection with a positive duration sets fused; an empty detections array leaves
        // it false and fails.
        boolean fused = false;
        for (JsonNode detection : detections) {
            fused |= detection.get("duration").asInt() > 0;
        }
        assertTrue(fused);

        // Fetching the address again checks that the export page serves exactly the uploaded body.
        HttpsURLConnection export = (HttpsURLConnection) new URL(address).openConnection();
        assertEquals(uploaded, new String(export.getInputStream().readAllBytes()));
    }
}
