/*
 * Checks the note analyzer against a WAV of triads written to a temporary folder: analysis set to
 * start at 1500 must not report an attack before that point, and with chord detection on, one of
 * the first few detections must carry chords.
 */
package fm.mystage.note_recognition;

import static org.junit.Assert.assertTrue;

import fm.mystage.mytranscription.TestAudio;
import fm.mystage.mytranscription.core.AudioAnalyzer;
import fm.mystage.mytranscription.data.Detection;
import fm.mystage.mytranscription.data.audio.BeadsWAVFile;
import fm.mystage.note_recognition.core.Analyzer;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AnalyzerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Resets the static chord flag after each test, so chord detection switched on here does not
     * carry over to later tests in the same JVM.
     */
    @After
    public void noChords() {
        AudioAnalyzer.detectChords = false;
    }

    @Test
    public void analysisStartsWhereAskedAndFindsChordsWhenAsked() throws Exception {
        File wav = TestAudio.wav(folder.newFile("triads.wav"), TestAudio.triads());
        Analyzer analyzer = new Analyzer();
        analyzer.setAudioData(new BeadsWAVFile(wav.getPath()));
        analyzer.setAnalyzeFrom(1500);
        analyzer.detectChords(true);
        Detection detection = analyzer.findNextDetection();
        // The start is given as 1500 and the attack is compared in samples at 44100 per second, so
        // 1500 ms is 1.5 × 44100 = 66150 samples.
        assertTrue(detection.getAttack() > 1.5 * 44100);
        boolean chords = false;
        // Checks at most four detections and stops early once findNextDetection returns null.
        for (int i = 0; i < 4 && detection != null; i++, detection = analyzer.findNextDetection()) {
            chords |= !detection.getChordDetections().isEmpty();
        }
        assertTrue(chords);
    }
}
