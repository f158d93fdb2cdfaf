/*
 * Checks chord detection over a generated WAV of a C major triad followed by an A minor triad,
 * analysed once with chords switched on before any test. mostOftenFirstEnabled tallies the first
 * enabled chord of each detection within a time window. Other tests check the registry's seventh
 * chords, the rule that enabled chords stay near the best match, and when detections become final.
 * The static chord switch is cleared after the class, so later tests analyse notes only.
 */
package fm.mystage.mytranscription.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fm.mystage.mytranscription.TestAudio;
import fm.mystage.mytranscription.data.ChordDetection;
import fm.mystage.mytranscription.data.Detection;
import fm.mystage.mytranscription.data.guitar.chords.Chords;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ChordDetectionTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static List<Detection> detections;

    @BeforeClass
    public static void analyzeTriads() throws Exception {
        File wav = TestAudio.wav(folder.newFile("triads.wav"), TestAudio.triads());
        AudioAnalyzer analyzer = AudioAnalyzerTest.analyzer(wav);
        // This sets a static switch, which noChords clears again.
        analyzer.detectChords(true);
        detections = AudioAnalyzerTest.analyzeAll(analyzer);
    }

    @AfterClass
    public static void noChords() {
        AudioAnalyzer.detectChords = false;
    }

    /**
     * For each detection with an attack in [from, to) seconds, counts the name of its first chord
     * not disabled, then returns the name counted most; get fails if nothing was counted.
     */
    private static String mostOftenFirstEnabled(double from, double to) {
        Map<String, Integer> counts = new HashMap<>();
        for (Detection detection : detections) {
            double seconds = detection.getAttack() / 44100.0;
            if (seconds < from || seconds >= to) {
                continue;
            }
            for (ChordDetection chordDetection : detection.getChordDetections()) {
                if (!chordDetection.isDisabled()) {
                    counts.merge(chordDetection.getChord().getName(), 1, Integer::sum);
                    break;
                }
            }
        }
        return counts.entrySet().stream().max(Map.Entry.comparingByValue()).get().getKey();
    }

    @Test
    public void seventhChordsTakeTheirScalesDegrees() {
        // Sets compare without regard to order.
        assertEquals(Set.of("A", "C", "E", "G"), Chords.chords.get("Am7").getNotes());
        assertEquals(Set.of("AisB", "D", "F", "A"), Chords.chords.get("A#maj7").getNotes());
        assertEquals(Set.of("GisAs", "C", "DisEs", "G"), Chords.chords.get("G#maj7").getNotes());
    }

    @Test
    public void detectsCMajorThenAMinor() {
        // Each triad sounds 1.5 s after a quarter second lead, so these windows hold the C major
        // triad, then the A minor one.
        assertEquals("C", mostOftenFirstEnabled(0.25, 1.75));
        assertEquals("Am", mostOftenFirstEnabled(1.75, 3.25));
    }

    /**
     * E.g. with a best match of 80 percent in a detection, each enabled chord there must reach at
     * least 60.
     */
    @Test
    public void enabledChordsReachThreeQuartersOfTheBestInTheirDetection() {
        for (Detection detection : detections) {
            int best = 0;
            for (ChordDetection chordDetection : detection.getChordDetections()) {
                best = Math.max(best, chordDetection.getMatchPercentage());
            }
            for (ChordDetection chordDetection : detection.getChordDetections()) {
                if (!chordDetection.isDisabled()) {
                    assertTrue(chordDetection.getMatchPercentage() >= best * 0.75);
                }
            }
        }
    }

    @Test
    public void detectionsASecondBehindTheNewestBecomeFinal() {
        int newest = detections.get(detections.size() - 1).getAttack();
        boolean sawFinal = false;
        for (int i = 0; i < detections.size(); i++) {
            for (ChordDetection chordDetection : detections.get(i).getChordDetections()) {
                // Final exactly when the detection is neither first nor last and lies more than
                // 44000 samples, just under a second, behind the newest attack.
                boolean old = i > 0 && i < detections.size() - 1 && newest - detections.get(i).getAttack() > 44000;
                assertEquals(old, chordDetection.isFinal());
                sawFinal |= old;
            }
        }
        // Makes sure at least one final chord was seen, not just chords that are all non-final.
        assertTrue(sawFinal);
    }
}
