/*
 * Drives AudioAnalyzer end to end over a generated WAV of three one-second tones, A, E and C,
 * written once to a temporary folder before any test. Each test builds its own analyzer through
 * analyzer and collects detections either through the callback or by passing each detection back
 * to analyze. assertAEC then checks the best notes and their attacks. Settings is static and
 * shared, so the detection level and mode that some tests change are put back after every test.
 * Other tests cover saving and replaying analyses, fused JSON output, FFT export, the command-line
 * Main in a child JVM and both WAV readers.
 */
package fm.mystage.mytranscription.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import fm.mystage.mytranscription.TestAudio;
import fm.mystage.mytranscription.config.Instances;
import fm.mystage.mytranscription.config.Mode;
import fm.mystage.mytranscription.config.Settings;
import fm.mystage.mytranscription.data.AudioInput;
import fm.mystage.mytranscription.data.Detection;
import fm.mystage.mytranscription.data.FFTExport;
import fm.mystage.mytranscription.data.NoteDetection;
import fm.mystage.mytranscription.data.audio.AudioData;
import fm.mystage.mytranscription.data.audio.BeadsWAVFile;
import fm.mystage.mytranscription.data.audio.JavaxSoundAPIWAVFile;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AudioAnalyzerTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static File aec;
    /**
     * Seconds at which the A, E and C tones begin, matching TestAudio.aec's quarter second lead
     * and one second per tone.
     */
    private static double[] toneStarts = {0.25, 1.25, 2.25};

    @BeforeClass
    public static void writeAudio() throws Exception {
        aec = TestAudio.wav(folder.newFile("aec.wav"), TestAudio.aec());
    }

    /**
     * Settings is static, so a level or mode set by one test would otherwise leak into the next.
     */
    @After
    public void reset() {
        Settings.setDetectionLevel(fm.mystage.mytranscription.data.DetectionLevel.Level1);
        Settings.ACTIVE_MODE = Mode.RELEASE;
    }

    /**
     * Chords are switched off so only notes are detected; ChordDetectionTest reuses this helper
     * and switches them on.
     */
    static AudioAnalyzer analyzer(File wav) throws Exception {
        AudioInput input = new AudioInput();
        input.setAudioData(new BeadsWAVFile(wav.getPath()));
        AudioAnalyzer analyzer = new AudioAnalyzer();
        analyzer.setAudioInput(input);
        analyzer.detectChords(false);
        return analyzer;
    }

    static List<Detection> analyzeAll(AudioAnalyzer analyzer) throws Exception {
        List<Detection> detections = new ArrayList<>();
        // A null second argument starts from the beginning, and every detection comes through the
        // callback.
        analyzer.analyze(detections::add, null);
        return detections;
    }

    /**
     * The name of the first note flagged best, or null when the detection has none.
     */
    static String bestNote(Detection detection) {
        for (NoteDetection noteDetection : detection.getNoteDetections()) {
            if (noteDetection.isBestDetection()) {
                return noteDetection.getNote().getName();
            }
        }
        return null;
    }

    /** The best notes in order, repeats folded, and each tone's first detection near its start. */
    static void assertAEC(List<Detection> detections, double tolerance) {
        List<String> names = new ArrayList<>();
        List<Integer> firstAttacks = new ArrayList<>();
        for (Detection detection : detections) {
            String name = bestNote(detection);
            // Only a change of best note starts a new entry, so A, A, E, C, C folds to A, E, C and
            // keeps each tone's first attack.
            if (names.isEmpty() || !names.get(names.size() - 1).equals(name)) {
                names.add(name);
                firstAttacks.add(detection.getAttack());
            }
        }
        assertEquals(Arrays.asList("A", "E", "C"), names);
        for (int i = 0; i < 3; i++) {
            // Attacks are sample indices; with tolerance 0.15 the A tone, starting at 0.25 s, must
            // first appear between 0.1 and 0.4 s.
            double seconds = firstAttacks.get(i) / 44100.0;
            assertTrue(names.get(i) + " at " + seconds, Math.abs(seconds - toneStarts[i]) < tolerance);
        }
    }

    @Test
    public void analyzesTheWholeFileWithACallback() throws Exception {
        assertAEC(analyzeAll(analyzer(aec)), 0.15);
    }

    @Test
    public void silenceGivesNoDetection() throws Exception {
        // Three seconds of zero samples.
        File silence = TestAudio.wav(folder.newFile("silence.wav"), new short[3 * 44100]);
        assertTrue(analyzeAll(analyzer(silence)).isEmpty());
    }

    @Test
    public void analyzesStepByStepFromTheLastDetection() throws Exception {
        AudioAnalyzer analyzer = analyzer(aec);
        List<Detection> detections = new ArrayList<>();
        // Passing the previous detection returns the next one, and null once the audio is used up.
        Detection detection = analyzer.analyze(null, null);
        while (detection != null) {
            detections.add(detection);
            detection = analyzer.analyze(null, detection);
        }
        assertAEC(detections, 0.15);
        List<Detection> whole = analyzeAll(analyzer(aec));
        // Stepping must find exactly as many detections as the single run with a callback.
        assertEquals(whole.size(), detections.size());
    }

    @Test
    public void eachDetectionLevelReadsItsOwnSettingsAndDetectsTheTones() throws Exception {
        AudioAnalyzer analyzer = analyzer(aec);
        List<Double> required = new ArrayList<>();
        // The same analyzer is reused; setting a level switches which values Settings answers
        // with.
        for (int level = 1; level <= 4; level++) {
            analyzer.setDetectionLevel(level);
            assertEquals(level, analyzer.getDetectionLevel().getLevel());
            required.add(Settings.getDouble("AUDIO_ANALYZER.REQUIRED_NOTE_PERCENTAGE"));
            assertAEC(analyzeAll(analyzer), 0.15);
        }
        // Four levels must read four different required percentages, so each level has its own
        // settings.
        assertEquals(4, required.stream().distinct().count());
    }

    @Test
    public void extremeModeScansInFixedSteps() throws Exception {
        AudioAnalyzer analyzer = analyzer(aec);
        analyzer.enableExtremeMode();
        List<Detection> detections = analyzeAll(analyzer);
        // In extreme mode every attack must lie a whole number of this step, in samples, after the
        // first attack.
        int step = Settings.getInt("SCAN_FOR_ATTACK_FRAMES_AFTER_ATTACK") + Settings.getInt("SCAN_FOR_ATTACK_FRAME_SIZE_STEPS");
        for (int i = 1; i < detections.size(); i++) {
            assertEquals(0, (detections.get(i).getAttack() - detections.get(0).getAttack()) % step);
        }
        for (int tone = 0; tone < 3; tone++) {
            List<String> names = new ArrayList<>();
            for (Detection detection : detections) {
                double seconds = detection.getAttack() / 44100.0;
                if (seconds >= toneStarts[tone] && seconds < toneStarts[tone] + 1) {
                    names.add(bestNote(detection));
                }
            }
            String expected = new String[]{"A", "E", "C"}[tone];
            // The expected note must be best in more than half the detections inside its tone: 5
            // of 9 passes, 4 of 8 does not.
            assertTrue(names.toString(), names.stream().filter(expected::equals).count() * 2 > names.size());
        }
    }

    @Test
    public void settingsFallBackFromAnInstanceToDefault() {
        // CHORD_DETECTION overrides this key with 8 against the default 4, while BINS, not
        // overridden, falls back to the default, and an unknown key gives null.
        assertEquals(8, Settings.getInt(Instances.CHORD_DETECTION, "CEPSTRUM.MATCH_RESULTS"));
        assertEquals(4, Settings.getInt(Instances.DEFAULT, "CEPSTRUM.MATCH_RESULTS"));
        assertEquals(Settings.getInt("BINS"), Settings.getInt(Instances.CHORD_DETECTION, "BINS"));
        assertNull(Settings.getProperty(Instances.NOTE_DETECTION, "NO_SUCH_KEY"));
    }

    @Test
    public void savedAnalysisIsReplayedThenAudioIsAnalysedAgain() throws Exception {
        AudioAnalyzer analyzer = analyzer(aec);
        List<Detection> detections = analyzeAll(analyzer);
        String path = folder.newFolder().getPath();
        // A second save under the same name leaves take.json in place and writes take_0.json.
        analyzer.saveAnalysis("take", path);
        assertTrue(new File(path, "take.json").exists());
        analyzer.saveAnalysis("take", path);
        assertTrue(new File(path, "take_0.json").exists());

        AudioAnalyzer loaded = analyzer(aec);
        // Loading makes analyze replay the saved detections before it reads the audio.
        loaded.loadAnalysis("take", path);
        List<Detection> replayed = new ArrayList<>();
        Detection detection = loaded.analyze(null, null);
        while (detection != null) {
            replayed.add(detection);
            detection = loaded.analyze(null, detection);
        }
        // Detections are equal by attack alone, so this compares the replayed attacks; the
        // best-note check below looks inside one.
        assertEquals(detections, replayed);
        assertEquals(bestNote(detections.get(0)), bestNote(replayed.get(0)));
        // Once the replay has ended, starting afresh analyses the audio again from its first
        // attack.
        Detection fresh = loaded.analyze(null, null);
        assertNotNull(fresh);
        assertEquals(detections.get(0).getAttack(), fresh.getAttack());
    }

    @Test
    public void analysisStringFusesRepeatedNotesIntoDurations() throws Exception {
        AudioAnalyzer analyzer = analyzer(aec);
        List<Detection> detections = analyzeAll(analyzer);
        String note = detections.get(0).getNoteDetections().get(0).getNoteName();
        int last = 0;
        // Walks forward while the next detection still holds the first detection's first note,
        // stopping at the last of that run.
        while (last + 1 < detections.size() && names(detections.get(last + 1)).contains(note)) {
            last++;
        }
        assertTrue(last > 0);
        // The span the fused entry should cover, e.g. a run at attacks 11000, 11500 and 12000
        // gives 1000.
        int duration = detections.get(last).getAttack() - detections.get(0).getAttack();

        JsonNode fused = new ObjectMapper().readTree(analyzer.getAnalysisAsString()).get("detections");
        assertTrue(names(detections.get(last)).contains(note));
        // Fusing folds each run into its first detection, so the JSON must hold fewer entries.
        assertTrue(fused.size() < detections.size());
        assertEquals(detections.get(0).getAttack(), fused.get(0).get("attack").asInt());
        assertEquals(duration, fused.get(0).get("duration").asInt());
        // No later entry inside the fused run may repeat the fused note.
        for (int i = 1; i < fused.size() && fused.get(i).get("attack").asInt() <= detections.get(last).getAttack(); i++) {
            for (JsonNode noteDetection : fused.get(i).get("noteDetections")) {
                assertTrue(!note.equals(noteDetection.get("noteName").asText()));
            }
        }
    }

    private static List<String> names(Detection detection) {
        List<String> names = new ArrayList<>();
        for (NoteDetection noteDetection : detection.getNoteDetections()) {
            names.add(noteDetection.getNoteName());
        }
        return names;
    }

    @Test
    public void writeFFTDataModeWritesEachSpectrumAsJson() throws Exception {
        // The export goes to logs under the working directory, not to the temporary folder.
        File logs = new File("logs");
        logs.mkdirs();
        Settings.ACTIVE_MODE = Mode.WRITE_FFT_DATA;
        analyzeAll(analyzer(aec));
        File[] files = logs.listFiles((dir, name) -> name.endsWith(".json"));
        assertTrue(files.length > 0);
        // The file name must begin with the note read from the file, followed by an underscore.
        FFTExport export = new ObjectMapper().readValue(files[0], FFTExport.class);
        assertEquals(Settings.getInt("TARGET_BINS"), export.getFftResultList().size());
        assertTrue(files[0].getName().startsWith(export.getNote() + "_"));
    }

    @Test
    public void mainPrintsEachDetectionsNotesInDebugMode() throws Exception {
        File settings = folder.newFolder("override");
        File dir = new File(settings, "fm/mystage/mytranscription/config/settings");
        dir.mkdirs();
        // The shipped level 1 settings, copied with DEBUG mode and the test WAV added, go into a
        // folder placed first on the child's class path so they shadow the shipped resource.
        String shipped = new String(getClass().getResourceAsStream("/fm/mystage/mytranscription/config/settings/level1_default.properties").readAllBytes());
        Files.write(new File(dir, "level1_default.properties").toPath(), (shipped.replace("MODE=RELEASE", "MODE=DEBUG")
                + "\nWAV_FILE=" + aec.getAbsolutePath() + "\n").getBytes());
        // Main runs in a child JVM with stderr merged into stdout, so its printed notes can be
        // read here.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                settings.getPath() + File.pathSeparator + System.getProperty("java.class.path"),
                Main.class.getName()).redirectErrorStream(true).start();
        StringBuilder output = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            reader.lines().forEach(line -> output.append(line).append('\n'));
        }
        assertEquals(0, process.waitFor());
        assertTrue(output.toString(), output.toString().contains("ACTIVE MODE: DEBUG"));
        assertTrue(output.toString().contains("DETECTED NOTES"));
        // The A tone must show as a line such as A4(440.0Hz): 87% match.
        assertTrue(output.toString().matches("(?s).*\nA\\d\\(440\\.0Hz\\): \\d+% match.*"));
    }

    @Test
    public void bothWavReadersReadA16BitWav() throws Exception {
        AudioData beads = new BeadsWAVFile(aec.getPath());
        JavaxSoundAPIWAVFile javax = new JavaxSoundAPIWAVFile(aec.getPath());
        short[] samples = TestAudio.aec();
        for (AudioData data : new AudioData[]{beads, javax}) {
            // Both readers must agree with the generated samples on rate, sample size and sample
            // count.
            assertEquals(44100f, data.getSampleRate(), 0);
            assertEquals(16, data.getSampleSizeInBits());
            assertEquals(samples.length, data.getAudioData().length);
            assertTrue(data.getAverageVolume() > 0);
        }
        // The javax reader keeps raw 16 bit values; Beads scales full range to 100000, so 6000
        // reads as about 18310.5, within 5.
        assertEquals(samples[20000], javax.getAudioData()[20000], 0);
        assertEquals(samples[20000] / 32768.0 * 100000, beads.getAudioData()[20000], 5);
    }

    @Test
    public void unsigned8BitSamplesAreCentredOnZero() throws Exception {
        // Unsigned 8 bit silence is 128, so 128 is subtracted: 128, 255 and 0 become 0, 127 and
        // -128.
        byte[] bytes = {(byte) 128, (byte) 255, 0};
        File wav = folder.newFile("unsigned.wav");
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bytes), new AudioFormat(44100, 8, 1, false, false), 3), AudioFileFormat.Type.WAVE, wav);
        JavaxSoundAPIWAVFile javax = new JavaxSoundAPIWAVFile(wav.getPath());
        float[] centred = {0, 127, -128};
        assertArrayEquals(centred, javax.getAudioData(), 0);
        // The byte conversion is checked on its own as well as through reading the file.
        assertArrayEquals(centred, javax.extractAudioDataFromByteArray(bytes), 0);
    }
}
