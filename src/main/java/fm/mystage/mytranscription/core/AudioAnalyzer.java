/*
 * Finds successive attack frames in the sample buffer of an AudioInput and, at each one, runs note
 * and chord detection in parallel. The scores of the cepstrum, autocorrelation and FFT analyzers
 * become NoteDetection and ChordDetection lists, bundled in a Detection. analyze drives the flow:
 * it scans forward from the previous attack, detects, smooths chord choices over neighbouring
 * attacks, appends the result to a FullAnalysis and either returns it or passes it to a callback
 * and goes on. State carried between attacks (the attacks list, the detections map, prevNotes and
 * the bass-note chord scores) lets note filtering look back at earlier attacks and lets chord
 * filtering revise earlier detections; a call with lastDetection null clears it. setAudioInput
 * must be called before analyze, and loadAnalysis switches analyze to replaying stored detections
 * instead of scanning.
 */
package fm.mystage.mytranscription.core;

import com.fasterxml.jackson.databind.ObjectMapper;

import fm.mystage.mytranscription.config.Instances;
import fm.mystage.mytranscription.config.Mode;
import fm.mystage.mytranscription.config.Settings;
import fm.mystage.mytranscription.core.analyzers.AutocorrelationAnalyzer;
import fm.mystage.mytranscription.core.analyzers.CepstrumAnalyzer;
import fm.mystage.mytranscription.core.analyzers.FFTAnalyzer;
import fm.mystage.mytranscription.core.analyzers.PeakAnalyzer;
import fm.mystage.mytranscription.data.AnalyzeCallback;
import fm.mystage.mytranscription.data.AnalyzeResult;
import fm.mystage.mytranscription.data.AudioInput;
import fm.mystage.mytranscription.data.ChordDetection;
import fm.mystage.mytranscription.data.Detection;
import fm.mystage.mytranscription.data.DetectionLevel;
import fm.mystage.mytranscription.data.FullAnalysis;
import fm.mystage.mytranscription.data.Noise;
import fm.mystage.mytranscription.data.NoteDetection;
import fm.mystage.mytranscription.data.Scan;
import fm.mystage.mytranscription.data.audio.AudioData;
import fm.mystage.mytranscription.data.fft.FrequencyMatch;
import fm.mystage.mytranscription.data.fft.Magnitude;
import fm.mystage.mytranscription.data.guitar.chords.Chords;
import fm.mystage.mytranscription.data.guitar.chords.inherit.Chord;
import fm.mystage.mytranscription.data.guitar.chords.inherit.MetaChord;
import fm.mystage.mytranscription.data.notes.Notes;
import fm.mystage.mytranscription.data.notes.inherit.Note;
import fm.mystage.mytranscription.util.ChordPercentageComparator;
import fm.mystage.mytranscription.util.Misc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

public class AudioAnalyzer {

    public static int FRAMES_REQUIRED_FOR_NOISE_DETECTION = 44100;

    /**
     * Both flags are static, so the instance accessors near the end of the class change them for
     * every AudioAnalyzer at once. analyze reads them to decide which detection tasks to queue and
     * whether to run filterDetections.
     */
    public static boolean detectChords = true;
    public static boolean detectNotes = true;

    /**
     * Keyed by attack frame in a TreeMap, so iteration runs from the earliest attack. Each inner
     * map holds a note's integer average percentage at that attack. filterResults writes the entry
     * for the attack under analysis, and filterResults, calcSustainFactor and isSustainingNote
     * read earlier entries to spot notes that carry over.
     */
    private Map<Integer,Map<Note,Integer>> prevNotes = new TreeMap<>();
    private Map<Integer,Map<Chord,Integer>> prevChords = new TreeMap<>();
    private List<Note> extractedNotes = new ArrayList<Note>();
    private List<Chord> extractedChords = new ArrayList<Chord>();
    /**
     * Per bass note, folded to its level 1 note, these two tables add up the match percentages of
     * chords by name and by Chord object. filterChordDetections fills them and getBestChord reads
     * the second. noteChordScoreDetections records which ChordDetection objects were already
     * counted, so revisiting a detection in a later filter pass does not add its percentage again.
     */
    private Map<Note, Map<String, Integer>> noteChordNameScore = new HashMap<>();
    private Map<Note, Map<Chord, Integer>> noteChordScore = new HashMap<>();
    /**
     * attacks holds the attack frame of each stored detection in the order found, and detections
     * maps the same frames to their Detection. analyze adds to both together, so filterDetections
     * can walk attacks by index and look each one up.
     */
    private List<Integer> attacks = new ArrayList<>();
    private Map<Integer,Detection> detections = new HashMap<>();
    private List<ChordDetection> noteChordScoreDetections = new ArrayList<>();

    /**
     * Index into attacks where the next filterDetections pass starts. It moves forward only when a
     * window has a later attack beyond its end, so windows that are still open are recomputed on
     * the next call.
     */
    private int filterChordsFromAttackIndex = 0;
    /**
     * Frame of the attack currently being detected, set by analyze before the note and chord tasks
     * start. The tasks read it as the prevNotes key, as the divisor in calcSustainFactor and as
     * the reference point in isSustainingNote.
     */
    private int analyzingAttack = 0;

    /**
     * A positive lookAtFrame makes analyze use that frame as the attack instead of scanning, and
     * any non-zero value ends its loop after one pass. scanForAttack equal to EXTREME selects the
     * fixed-step scan; any other value selects scanForNextAttack.
     */
    private int lookAtFrame = Settings.getInt("LOOK_AT_FRAME");
    private String scanForAttack = Settings.getProperty("SCAN_FOR_ATTACK");

    private AudioInput audioInput = null;

    /**
     * Set by stop() and cleared at the start of every analyze call. The analyze loop and the scan
     * loop in scanForNextAttack check it between steps, so a stop ends the current call without
     * clearing the collected state.
     */
    private boolean stop = false;
    private boolean extremeMode = false;

    private int sustainingNoteFrameSize = Settings.getInt("AUDIO_ANALYZER.SUSTAINING_NOTE_FRAME_SIZE");
    private int scanForAttackFramesAfterAttack = Settings.getInt("SCAN_FOR_ATTACK_FRAMES_AFTER_ATTACK");
    private int scanForAttackFrameSizeSteps = Settings.getInt("SCAN_FOR_ATTACK_FRAME_SIZE_STEPS");
    private int scanForAttackFrameSize = Settings.getInt("SCAN_FOR_ATTACK_FRAME_SIZE");
    private int scanForAttackSustainOffset = Settings.getInt("SCAN_FOR_ATTACK_SUSTAIN_OFFSET");
    private int scanForAttackDownsampleFactor = Settings.getInt("SCAN_FOR_ATTACK_DOWNSAMPLE_FACTOR");
    private int scanForAttackThreadPoolSize = Settings.getInt("SCAN_FOR_ATTACK_THREAD_POOL_SIZE");

    private int scanForAttackByAmplitudeFramesAfterAttack = Settings.getInt("SCAN_FOR_ATTACK_BY_AMPLITUDE_FRAMES_AFTER_ATTACK");
    private int scanForAttackByAmplitudeFrameSizeSteps = Settings.getInt("SCAN_FOR_ATTACK_BY_AMPLITUDE_FRAME_SIZE_STEPS");
    private int scanForAttackByAmplitudeFrameSize = Settings.getInt("SCAN_FOR_ATTACK_BY_AMPLITUDE_FRAME_SIZE");

    private boolean filterLowerEqualNoteMatches = Settings.getBoolean("AUDIO_ANALYZER.FILTER_LOWER_EQUAL_NOTE_MATCHES");

    private boolean boostOvertones = Settings.getBoolean("BOOST_OVERTONES");
    /**
     * Not read from Settings, here or in configure. analyzeResultsAndDetectNote compares integer
     * note averages, on a 0 to 100 scale, against this value before merging one note's score into
     * another's.
     */
    private double boostOvertonesMinPercentage = 75.0;
    private boolean boostOvertonesBoostEqualNotes = Settings.getBoolean("BOOST_EQUAL_NOTE");

    private boolean addLowerFrequencyLevelToPrevNotes = Settings.getBoolean("AUDIO_ANALYZER.ADD_LOWER_FRQUENCY_LEVEL_TO_PREV_NOTES");

    private double highMatchingNotePercentage = Settings.getDouble("AUDIO_ANALYZER.HIGH_MATCHING_NOTE_PERCENTAGE");
    /**
     * hasEnoughScore uses the last two: a note needs at least requiredAnalyzeScore score entries
     * and an integer average above requiredNotePercentage to survive filterResults.
     */
    private Integer lowerFrequencyLevelPercentage = Settings.getInt("AUDIO_ANALYZER.LOWER_FRQUENCY_LEVEL_PERCENTAGE");
    private Integer requiredAnalyzeScore = Settings.getInt("AUDIO_ANALYZER.REQUIRED_ANALYZE_SCORE");
    private double requiredNotePercentage = Settings.getDouble("AUDIO_ANALYZER.REQUIRED_NOTE_PERCENTAGE");

    /**
     * Every detection produced by analyze is appended here. saveAnalysis writes it as is,
     * getAnalysisAsString writes a merged copy, and loadAnalysis replaces it for replay.
     */
    private FullAnalysis fullAnalysis = new FullAnalysis();

    /**
     * When true, analyze hands out the detections of a loaded analysis one by one instead of
     * scanning audio.
     */
    private boolean fromJSONFile = false;

    @FunctionalInterface
    private interface NoteDetectionCallback {
        void run(NoteDetection noteDetection);
    }

    @FunctionalInterface
    private interface ChordDetectionCallback {
        void run(ChordDetection chordDetection);
    }

    /**
     * Re-reads every tunable from Settings with the same keys as the field initializers, so the
     * values Settings returns after setDetectionLevel take effect on this instance.
     * boostOvertonesMinPercentage goes back to its fixed 75.
     */
    private void configure() {
        this.lookAtFrame = Settings.getInt("LOOK_AT_FRAME");
        this.scanForAttack = Settings.getProperty("SCAN_FOR_ATTACK");
        this.sustainingNoteFrameSize = Settings.getInt("AUDIO_ANALYZER.SUSTAINING_NOTE_FRAME_SIZE");
        this.scanForAttackFramesAfterAttack = Settings.getInt("SCAN_FOR_ATTACK_FRAMES_AFTER_ATTACK");
        this.scanForAttackFrameSizeSteps = Settings.getInt("SCAN_FOR_ATTACK_FRAME_SIZE_STEPS");
        this.scanForAttackFrameSize = Settings.getInt("SCAN_FOR_ATTACK_FRAME_SIZE");
        this.scanForAttackSustainOffset = Settings.getInt("SCAN_FOR_ATTACK_SUSTAIN_OFFSET");
        this.scanForAttackDownsampleFactor = Settings.getInt("SCAN_FOR_ATTACK_DOWNSAMPLE_FACTOR");
        this.scanForAttackThreadPoolSize = Settings.getInt("SCAN_FOR_ATTACK_THREAD_POOL_SIZE");

        this.scanForAttackByAmplitudeFramesAfterAttack = Settings.getInt("SCAN_FOR_ATTACK_BY_AMPLITUDE_FRAMES_AFTER_ATTACK");
        this.scanForAttackByAmplitudeFrameSizeSteps = Settings.getInt("SCAN_FOR_ATTACK_BY_AMPLITUDE_FRAME_SIZE_STEPS");
        this.scanForAttackByAmplitudeFrameSize = Settings.getInt("SCAN_FOR_ATTACK_BY_AMPLITUDE_FRAME_SIZE");

        this.filterLowerEqualNoteMatches = Settings.getBoolean("AUDIO_ANALYZER.FILTER_LOWER_EQUAL_NOTE_MATCHES");

        this.boostOvertones = Settings.getBoolean("BOOST_OVERTONES");
        this.boostOvertonesMinPercentage = 75.0;
        this.boostOvertonesBoostEqualNotes = Settings.getBoolean("BOOST_EQUAL_NOTE");

        this.addLowerFrequencyLevelToPrevNotes = Settings.getBoolean("AUDIO_ANALYZER.ADD_LOWER_FRQUENCY_LEVEL_TO_PREV_NOTES");

        this.highMatchingNotePercentage = Settings.getDouble("AUDIO_ANALYZER.HIGH_MATCHING_NOTE_PERCENTAGE");
        this.lowerFrequencyLevelPercentage = Settings.getInt("AUDIO_ANALYZER.LOWER_FRQUENCY_LEVEL_PERCENTAGE");
        this.requiredAnalyzeScore = Settings.getInt("AUDIO_ANALYZER.REQUIRED_ANALYZE_SCORE");
        this.requiredNotePercentage = Settings.getDouble("AUDIO_ANALYZER.REQUIRED_NOTE_PERCENTAGE");
    }

    /**
     * Notes below this level are dropped in analyze and cannot be chosen as the best note in
     * filterResults.
     */
    private int minLevel = 1;
    private long duration = 0;

    /**
     * Returns the next detection after lastDetection, or null when none is left. With a null
     * callback the first new detection is returned at once, and the caller passes it back as
     * lastDetection to continue. With a callback, every detection goes to showResult and scanning
     * goes on until the audio ends, a stop is requested or lookAtFrame pins a frame; then null is
     * returned. A null lastDetection starts from the beginning and clears the state of an earlier
     * run.
     */
    public Detection analyze(AnalyzeCallback callback, Detection lastDetection) throws InterruptedException, ExecutionException {
        // Replay mode finds the position of lastDetection in the loaded list with indexOf and
        // returns the following entry, so an unknown lastDetection gives index 0 and the first
        // entry again. The callback is not used here. After the last entry, replay mode ends and
        // null is returned, so the next call scans the audio.
        if (fromJSONFile) {
            if (fullAnalysis.getDetections().isEmpty()) {
                return null;
            }

            if (lastDetection == null) {
                return fullAnalysis.getDetections().get(0);
            } else {
                int index = fullAnalysis.getDetections().indexOf(lastDetection) + 1;
                if (index < fullAnalysis.getDetections().size()) {
                    return fullAnalysis.getDetections().get(index);
                } else {
                    fromJSONFile = false;
                    return null;
                }
            }
        }
        long start = 0;
        if (Settings.dev()) {
            start = System.currentTimeMillis();
        }
        this.stop = false;
        // A fresh run clears attacks, detections, note history, chord scores and fullAnalysis,
        // because the filters compare against them and would otherwise mix two runs.
        if (lastDetection == null) {
            resetDetections();
        }

        if (Settings.dev()) {
            Misc.deleteLogs();
        }

        // Installs a default noise profile with magnitude 1 when none exists, so the
        // disabled-notes lookups that follow have a profile to read.
        if (Noise.getNoise() == null) {
            Noise.setNoise(new Noise());
            Noise.getNoise().setMagnitude(new Magnitude());
            Noise.getNoise().getMagnitude().value = 1;
        }

        // The buffer is fetched once and shared by every scan and detection task of this call,
        // which needs setAudioInput to have been called.
        AudioData audioData = audioInput.getAudioData();

        if (Settings.dev()) {
            System.out.println("Disabled notes: " + Noise.getNoise().getDisabledNotes().size());
            System.out.println(audioData.getChannels() + " / " + audioData.getSampleRate() + " / " + audioData.getFrameRate());
            if (lastDetection != null) {
                System.out.println("Scan after: " + lastDetection.getAttack());
            }
        }


        // Scanning starts scanForAttackFramesAfterAttack frames after analyzeFrom, so a fresh run
        // starts at its negative to make the first scan begin at frame 0. For example, a setting
        // of 2000 gives analyzeFrom -2000 and a scan from 0. A continued run scans from that many
        // frames after the previous attack.
        int analyzeFrom = 0;
        if (lastDetection == null) {
            analyzeFrom = -scanForAttackFramesAfterAttack;
        } else {
            analyzeFrom = lastDetection.getAttack();
        }

        while (true) {
            int analyzeFromLocal = analyzeFrom;

            int attack = -1;

            // Both branches use a pinned lookAtFrame first. The extreme branch then steps a fixed
            // distance without reading the audio, and the other branch scans the audio for an
            // attack.
            if (scanForAttack.equals("EXTREME") || extremeMode) {
                if (this.lookAtFrame > 0) {
                    attack = this.lookAtFrame;
                } else {
                    attack = scanForNextAttackExtreme(audioData, analyzeFromLocal + scanForAttackFramesAfterAttack);
                }
            } else {
                if (this.lookAtFrame > 0) {
                    attack = this.lookAtFrame;
                } else {
                    if (detectChords) {
                        attack = scanForNextAttack(audioData, analyzeFromLocal + scanForAttackFramesAfterAttack);
                    } else {
                        attack = scanForNextAttack(audioData, analyzeFromLocal + scanForAttackFramesAfterAttack);
                    }
                }
            }

            // An attack is used only if it lies strictly after where this pass started, and -1
            // from a scan means no further attack. A pinned lookAtFrame fails this check when the
            // caller passes back the detection found at that frame, so that call ends with null.
            if (attack > analyzeFromLocal && attack > -1) {
                analyzingAttack = attack;

                FFTAnalyzer.releaseCache();

                List<NoteDetection> detectedNotes = new ArrayList<>();
                List<ChordDetection> detectedChords = new ArrayList<>();

                // Note and chord detection run as two concurrent tasks. Each task returns a raw
                // List, so the results are told apart by the type of their first element, and the
                // order execute returns them in does not matter. An empty result leaves the
                // matching list empty.
                MultiThreadingProcessor<List> multiThreadingProcessor = new MultiThreadingProcessor<>();

                List<MultiThreadingProcessor.Task<List>> tasks = new ArrayList<>();

                if (detectNotes) {
                    int finalAttack = attack;
                    // Each task prints its exception and yields an empty list on failure, so the
                    // other task's result is still used.
                    tasks.add(() -> {
                        try {
                            return detectNote(audioData, finalAttack);
                        } catch(Exception e) {
                            e.printStackTrace();
                            return new ArrayList<>();
                        }
                    });
                }

                if (detectChords) {
                    int finalAttack = attack;
                    tasks.add(() -> {
                        try {
                           return detectChord(audioData, finalAttack);
                        } catch(Exception e) {
                            e.printStackTrace();
                            return new ArrayList<>();
                        }
                    });
                }

                for (List result: multiThreadingProcessor.execute(tasks)) {
                    if (result.size() > 0) {
                        if (result.get(0) instanceof NoteDetection) {
                            detectedNotes = result;
                        } else if (result.get(0) instanceof ChordDetection) {
                            detectedChords = result;
                        }
                    }
                }

                // Keeps notes that are present, not disabled in the noise profile and at least
                // minLevel.
                List<NoteDetection> noteMatches = new ArrayList<>();
                for (NoteDetection noteMatch : detectedNotes) {
                    if (noteMatch.getNote() != null) {
                        if (Noise.getNoise() == null || (!Noise.getNoise().getDisabledNotes().contains(noteMatch.getNote()) && noteMatch.getNote().getLevel() >= minLevel)) {
                            noteMatches.add(noteMatch);
                        }
                    }
                }
                detectedNotes = noteMatches;

                // Only attacks with at least one note or chord are stored. The same Detection
                // object goes into detections and fullAnalysis, and its frame into attacks.
                if (detectedNotes.size() > 0 || detectedChords.size() > 0) {
                    Detection detection = new Detection();
                    detection.setAttack(attack);
                    detection.getChordDetections().addAll(detectedChords);
                    detection.getNoteDetections().addAll(detectedNotes);
                    detections.put(attack, detection);
                    attacks.add(attack);

                    // filterDetections can enable or disable chord detections of earlier attacks,
                    // including ones already returned or passed to the callback, because those are
                    // the same objects held in detections and fullAnalysis.
                    if (detectChords) {
                        filterDetections();
                    }

                    if (Settings.is(Mode.WRITE_FFT_DATA)) {
                        if (detectedNotes.size() > 0) {
                            FFTAnalyzer.getInstance(Instances.NOTE_DETECTION).writeFFTData(audioData, attack, detectedNotes);
                        }
                    }

                    fullAnalysis.getDetections().add(detection);

                    if (callback == null) {
                        return detection;
                    } else {
                        callback.showResult(detection);
                    }
                }
            }
            // Continues from this attack only when it moved forward, no frame is pinned and no
            // stop was requested. The loop also continues when a valid attack produced no
            // detection, so such attacks are skipped instead of ending the scan; a -1 or
            // non-advancing attack breaks out.
            if (attack > analyzeFrom && this.lookAtFrame == 0 && !stop) {
                analyzeFrom = attack;
            } else {
                break;
            }
        }

        if (Settings.dev()) {
            long end = System.currentTimeMillis();
            System.out.println((end - start) / 1000f);
        }

        return null;
    }

    /**
     * Writes the raw detections, while getAnalysisAsString writes the merged copy from
     * fusionDetectionsAndAddDuration.
     */
    public void saveAnalysis(String path, String name) {
        Misc.writeJSON(fullAnalysis, path, name, false);
    }

    /**
     * Returns the merged analysis as JSON, or null if serialization throws.
     */
    public String getAnalysisAsString() {
        ObjectMapper mapper = new ObjectMapper();
        String json = null;
        try {
            json = mapper.writeValueAsString(fusionDetectionsAndAddDuration(fullAnalysis));
        } catch (IOException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * The analysis is copied by a JSON round trip, and the note removals, duration updates and
     * detection removals are applied to the copy, so the original analysis stays whole.
     */
    private FullAnalysis fusionDetectionsAndAddDuration(FullAnalysis fullAnalysis) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        FullAnalysis fullAnalysisCopy = mapper.readValue(mapper.writeValueAsString(fullAnalysis), FullAnalysis.class);

        HashMap<Note, Detection> lastDetections = new HashMap<>();
        ArrayList<Detection> removeDetections = new ArrayList<>();

        // Order matters: notes missing from this detection are dropped from lastDetections first,
        // so only notes present in consecutive detections extend an earlier one.
        for(Detection detection: fullAnalysisCopy.getDetections()) {
            clearLastNoteDecections(lastDetections, detection);
            removeLongerLastingNotesAndAddDuration(detection, lastDetections, removeDetections);
        }

        // Detections emptied of notes are removed after the loop, because removing them while
        // iterating over the same list would break the iteration.
        fullAnalysisCopy.getDetections().removeAll(removeDetections);

        return fullAnalysisCopy;
    }

    /**
     * A note still in lastDetections was also in the previous detection, so its run continues: the
     * detection where the run began gets its duration set to this attack, and the note is removed
     * here. Otherwise this detection starts the note's run. For example, a note at attacks 1000,
     * 2000 and 3000 stays only in the 1000 detection, whose duration is set by attack 2000 and
     * then by 3000. A detection left without notes is queued for removal even if it has chord
     * detections.
     */
    private void removeLongerLastingNotesAndAddDuration(Detection detection, Map<Note, Detection> lastDetections, List<Detection> removeDetections) {
        List<NoteDetection> removeNoteDetections = new ArrayList<>();
        for(NoteDetection noteDetection: detection.getNoteDetections()) {
            if (lastDetections.containsKey(noteDetection.getNote())) {
                lastDetections.get(noteDetection.getNote()).setDurationByAttack(detection.getAttack());
                removeNoteDetections.add(noteDetection);
            } else {
                lastDetections.put(noteDetection.getNote(), detection);
            }
        }

        detection.getNoteDetections().removeAll(removeNoteDetections);

        if (detection.getNoteDetections().isEmpty()) {
            removeDetections.add(detection);
        }
    }

    /**
     * Drops every note from lastDetections that is not among this detection's notes, compared as
     * the same Note object. A gap in a note therefore ends its run, and a later occurrence starts
     * a new one.
     */
    private void clearLastNoteDecections(Map<Note, Detection> lastDetections, Detection detection) {
        List<Note> removeNotes = new ArrayList<>();
        for(Note note: lastDetections.keySet()) {
            boolean sameNote = false;
            for(NoteDetection noteDetection: detection.getNoteDetections()) {
                if (note == noteDetection.getNote()) {
                    sameNote = true;

                    break;
                }
            }
            if (!sameNote) {
                removeNotes.add(note);
            }
        }

        for(Note removeNote: removeNotes) {
            lastDetections.remove(removeNote);
        }
    }

    /**
     * The next analyze call replays these detections, and replay mode ends after the last one.
     */
    public void loadAnalysis(String path, String name) {
        fullAnalysis = Misc.loadJSON(FullAnalysis.class, path, name);
        fromJSONFile = true;
    }

    public void resetFullAnalysis() {
        fullAnalysis = new FullAnalysis();
    }

    private void resetDetections() {
        attacks.clear();
        prevNotes.clear();
        prevChords.clear();
        extractedChords.clear();
        extractedNotes.clear();
        detections.clear();
        noteChordNameScore.clear();
        noteChordScoreDetections.clear();
        filterChordsFromAttackIndex = 0;
        noteChordScore.clear();
        resetFullAnalysis();
        fromJSONFile = false;
    }

    /**
     * Steps scanForAttackFrameSizeSteps frames forward without inspecting the audio, and returns
     * -1 once a frame of scanForAttackFrameSize samples would not fit. For example, from 10000
     * with steps of 512 and a frame size of 4096 in a 14000-sample buffer, 10512 + 4096 exceeds
     * 14000, so the result is -1.
     */
    private int scanForNextAttackExtreme(AudioData audioData, int analyzeFrom) {
        int offset = analyzeFrom + scanForAttackFrameSizeSteps;
        if (offset + scanForAttackFrameSize > audioData.getAudioData().length) {
            return -1;
        }
        return offset;
    }

    /**
     * Runs the cepstrum, autocorrelation and FFT note analyzers on the same attack in parallel and
     * combines their results with analyzeResultsAndDetectNote.
     */
    private List<NoteDetection> detectNote(AudioData audioData, int attack) throws InterruptedException, ExecutionException {
        List<NoteDetection> bestNoteDetections = new ArrayList<>();

        MultiThreadingProcessor<AnalyzeResult> analyzeResultMultiThreadingProcessor = new MultiThreadingProcessor<>();
        List<MultiThreadingProcessor.Task<AnalyzeResult>> tasks = new ArrayList<>();

        tasks.add(() -> CepstrumAnalyzer.getInstance(Instances.NOTE_DETECTION).analyze(audioData, attack));
        tasks.add(() -> AutocorrelationAnalyzer.getInstance(Instances.NOTE_DETECTION).extractNote(audioData, attack));
        tasks.add(() -> FFTAnalyzer.getInstance(Instances.NOTE_DETECTION).analyze(audioData, attack, null));

        List<AnalyzeResult> analyzeResults = analyzeResultMultiThreadingProcessor.execute(tasks);

        // Only the last entry of the results list is checked. If it has no matches, or its first
        // match count is not positive, no notes are reported for this attack, even when the other
        // analyzers found some.
        if (analyzeResults.get(analyzeResults.size() - 1).getFrequencyMatches().size() > 0 && analyzeResults.get(analyzeResults.size() - 1).getFrequencyMatches().get(0).matches > 0) {
            bestNoteDetections.addAll(analyzeResultsAndDetectNote(analyzeResults));
        }

        if (bestNoteDetections.size() > 0) {
            double halfTime = attack / audioData.getSampleRate();

            if (Settings.dev()) {
                System.out.println("=========================================================");
                System.out.println("DETECTED NOTES at " + halfTime + " / FRAMEINDEX: " + attack);
                System.out.println("=========================================================");
                // extractedNotes grows only in dev mode, and only with the first detection of the
                // list.
                extractedNotes.add(bestNoteDetections.get(0).getNote());

                for (NoteDetection bestNoteDetection: bestNoteDetections) {
                    System.out.println(bestNoteDetection.getNote().getName() + bestNoteDetection.getNote().getLevel() + ("(" + bestNoteDetection.getNote().getFrequency() + "Hz)") + ": " + bestNoteDetection.getMatchPercentage() + "% match");
                }
            }
        }

        return bestNoteDetections;
    }

    /**
     * Runs the FFT and cepstrum chord analyzers in parallel and scores chords with
     * analyzeResultsAndDetectChords_NEW. The flag check returns an empty list when chord detection
     * is off.
     */
    private List<ChordDetection> detectChord(AudioData audioData, int attack) throws InterruptedException, ExecutionException {
        List<ChordDetection> bestChordDetections = new ArrayList<>();

        if (!detectChords) {
            return bestChordDetections;
        }

        MultiThreadingProcessor<AnalyzeResult> analyzeResultMultiThreadingProcessor = new MultiThreadingProcessor<>();
        List<MultiThreadingProcessor.Task<AnalyzeResult>> tasks = new ArrayList<>();

        tasks.add(() -> FFTAnalyzer.getInstance(Instances.CHORD_DETECTION).analyze(audioData, attack, null));
        tasks.add(() -> CepstrumAnalyzer.getInstance(Instances.CHORD_DETECTION).analyze(audioData, attack));

        List<AnalyzeResult> analyzeResults = analyzeResultMultiThreadingProcessor.execute(tasks);

        // As in detectNote, only the last result in the list decides whether any chords are
        // scored.
        if (analyzeResults.get(analyzeResults.size() - 1).getFrequencyMatches().size() > 0 && analyzeResults.get(analyzeResults.size() - 1).getFrequencyMatches().get(0).matches > 0) {
            bestChordDetections.addAll(analyzeResultsAndDetectChords_NEW(analyzeResults));
        }

        if (bestChordDetections.size() > 0) {
            double halfTime = attack / audioData.getSampleRate();

            if (Settings.dev()) {
                System.out.println("=========================================================");
                System.out.println("DETECTED CHORDS at " + halfTime + " / FRAMEINDEX: " + attack);
                System.out.println("=========================================================");

                for (ChordDetection bestChordDetection: bestChordDetections) {
                    System.out.println(bestChordDetection.getChord().getName() + ": " + bestChordDetection.getMatchPercentage() + "% match");
                }
            }
        }

        return bestChordDetections;
    }

    /**
     * Merges newChordDetections into chordDetections by chord identity. An existing entry's
     * percentage is raised to the higher of the two, and chords not yet present are appended. The
     * first list is changed in place and returned.
     */
    private Collection<? extends ChordDetection> fusionChordDetections(List<ChordDetection> chordDetections, List<ChordDetection> newChordDetections) {
        for (ChordDetection newChordDetection: newChordDetections) {
            boolean hasChordDection = false;
            for(ChordDetection chordDetection: chordDetections) {
                if (newChordDetection.getChord() != chordDetection.getChord()) {
                    continue;
                }

                if (chordDetection.getMatchPercentage() < newChordDetection.getMatchPercentage()) {
                    chordDetection.setMatchPercentage(newChordDetection.getMatchPercentage());
                }

                hasChordDection = true;

                break;
            }
            if (!hasChordDection) {
                chordDetections.add(newChordDetection);
            }
        }

        return chordDetections;
    }

    /**
     * Scores every MetaChord by note names. For each analyze result, each name gets its best match
     * relative to the result's first match, and a chord with any zero-scored name is dropped for
     * that result. The rest get the average over their names, weighted by the result's priority
     * factor. Chords missing from any result are removed at the end. For example, with factors 1
     * and 2 and averages 0.8 and 0.5, the score is 0.8 + 1.0 = 1.8 over a counter of 3, giving 60
     * percent.
     */
    private List<ChordDetection> analyzeResultsAndDetectChords_TEST(List<AnalyzeResult> analyzeResults) {
        List<ChordDetection> chordDetections = new ArrayList<>();

        Map<String, ChordDetection> chordMatch = new HashMap<>();

        int maxPriorityFactor = 0;

        for(AnalyzeResult analyzeResult: analyzeResults) {
            maxPriorityFactor += analyzeResult.getPriorityFactor();

            Map<MetaChord, Map<String, Double>> tmp = new HashMap<>();
            for(MetaChord metaChord: Chords.chords.values()) {
                Map<String, Double> metaChordScores = new HashMap<>();
                tmp.put(metaChord, metaChordScores);
                for(String note: metaChord.getNotes()) {
                    if (!metaChordScores.containsKey(note)) {
                        metaChordScores.put(note, 0d);
                    }
                }
            }

            int max = analyzeResult.getFrequencyMatches().get(0).matches;
            for(FrequencyMatch frequencyMatch: analyzeResult.getFrequencyMatches()) {
                double percentage = frequencyMatch.matches * 1d / max;
                for(Map<String, Double> metaChordScores: tmp.values()) {
                    // Every matched note name is added to every chord's map, so the average below
                    // divides by the chord's own notes plus any other matched names.
                    if (!metaChordScores.containsKey(frequencyMatch.note.getName())) {
                        metaChordScores.put(frequencyMatch.note.getName(), percentage);
                    } else {
                        if (metaChordScores.get(frequencyMatch.note.getName()) < percentage) {
                            metaChordScores.put(frequencyMatch.note.getName(), percentage);
                        }
                    }
                }

            }

            Map<MetaChord, Double> chordScores = new HashMap<>();
            Iterator<Map.Entry<MetaChord, Map<String, Double>>> iterator = tmp.entrySet().iterator();
            chords:
            while (iterator.hasNext()) {
                Map.Entry<MetaChord, Map<String, Double>> e = iterator.next();
                Map<String, Double> chordMatches = e.getValue();
                MetaChord metaChord = e.getKey();
                chordScores.put(metaChord, 0d);
                // Chords without variations are skipped but keep a score of 0 in chordScores.
                if (!Chords.chordVariations.containsKey(metaChord.getName())) {
                    continue;
                }
                for (String noteName : chordMatches.keySet()) {
                    Double subScore = chordMatches.get(noteName);
                    if (subScore == 0) {
                        iterator.remove();
                        continue chords;
                    }
                    chordScores.put(metaChord, chordScores.get(metaChord) + subScore);
                }
                chordScores.put(metaChord, chordScores.get(metaChord) / chordMatches.size());

                ChordDetection chordDetection;
                if (!chordMatch.containsKey(metaChord.getName())) {
                    chordDetection = new ChordDetection();
                    chordMatch.put(metaChord.getName(), chordDetection);
                } else {
                    chordDetection = chordMatch.get(metaChord.getName());
                }
                chordDetection.setMatchScore(chordDetection.getMatchScore() + (chordScores.get(metaChord) * analyzeResult.getPriorityFactor()));
                chordDetection.setMatchCounter(chordDetection.getMatchCounter() + analyzeResult.getPriorityFactor());
                chordDetection.setChord(Chords.chordVariations.get(metaChord.getName()).get(0));
                chordDetection.setMetaChord(metaChord);
            }
        }

        Iterator<Map.Entry<String, ChordDetection>> chordMatchIterator = chordMatch.entrySet().iterator();
        while (chordMatchIterator.hasNext()) {
            ChordDetection chordDetection = chordMatchIterator.next().getValue();
            // A counter below the sum of all priority factors means the chord was dropped or
            // skipped in some result.
            if (chordDetection.getMatchCounter() < maxPriorityFactor) {
                chordMatchIterator.remove();
            } else {
                chordDetection.setMatchPercentage((int) (chordDetection.getMatchScore() * 100 / chordDetection.getMatchCounter()));
                chordDetections.add(chordDetection);
            }
        }

        return chordDetections;
    }

    /**
     * Scores every chord variation by how many of its notes the analyzers matched and how
     * strongly. Each chord note keeps a score sum, a count and flags for whether the cepstrum and
     * the FFT matched it. Notes are then filtered by how many results miss them and by whether
     * both analyzers agree, and chords covering too few notes are dropped. Percentages are
     * relative to the best chord, which gets 100.
     */
    private List<ChordDetection> analyzeResultsAndDetectChords_NEW(List<AnalyzeResult> analyzeResults) {
        List<ChordDetection> bestChordDetections = new ArrayList<>();

        Map<Chord, Map<Note,double[]>> noteChordMatches = new HashMap<>();
        Map<Chord, Map<Note,List<AnalyzeResult>>> noteChordAnalyzeResults = new HashMap<>();

        for(List<Chord> chords: Chords.chordVariations.values()) {
            for(Chord _chord: chords) {
                Map<Note,double[]> noteMatches = new HashMap<>();
                Map<Note,List<AnalyzeResult>> noteAnalyzeResults = new HashMap<>();
                for(Note note: _chord.getNotes()) {
                    noteMatches.put(note, new double[]{0d,0d,0d,0d});
                    noteAnalyzeResults.put(note, new ArrayList<AnalyzeResult>());
                }
                noteChordMatches.put(_chord, noteMatches);
                noteChordAnalyzeResults.put(_chord, noteAnalyzeResults);
            }
        }

        if (Settings.dev() && Settings.sysout()) {
            System.out.println("");
            System.out.println("===================================");
            System.out.println("CHORD ANALYZE RESULTS");
            sysoutOriginAnalyzeResults(analyzeResults, Instances.CHORD_DETECTION);
        }

        for(AnalyzeResult analyzeResult: analyzeResults) {
            if (analyzeResult.getFrequencyMatches().size() == 0) {
                continue;
            }
            // Each match is scaled by the result's first match count, so the first match gives
            // 1.0, and a match of 30 against a first of 40 gives 0.75.
            int maxFrequencyMatch = analyzeResult.getFrequencyMatches().get(0).matches;

            for(Map.Entry<Chord,Map<Note,double[]>> entry: noteChordMatches.entrySet()) {
                Map<Note, double[]> noteMatches = entry.getValue();
                Map<Note, List<AnalyzeResult>> noteAnalyzeResults = noteChordAnalyzeResults.get(entry.getKey());
                Chord chord = entry.getKey();
                for(Map.Entry<Note,double[]> entry1: noteMatches.entrySet()) {
                    Note note = entry1.getKey();
                    List<AnalyzeResult> noteChordAnalyzeResult = noteAnalyzeResults.get(note);

                    for(FrequencyMatch frequencyMatch: analyzeResult.getFrequencyMatches()) {
                        if (note == frequencyMatch.note) {
                            double percentage = frequencyMatch.matches * 1d / maxFrequencyMatch;

                            noteMatches.get(note)[0] += percentage * 1d; // score
                            noteMatches.get(note)[1] += 1; // score counter
                            // Slots 2 and 3 are flags set to 1 once the cepstrum or the FFT
                            // matched the note. Results of other origins only add to the score and
                            // the count.
                            if (analyzeResult.getOrigin() == AnalyzeResult.Origin.CEPSTRUM) { // cepstrum
                                noteMatches.get(note)[2] = 1;
                            } else if (analyzeResult.getOrigin() == AnalyzeResult.Origin.FFT) { // fft
                                noteMatches.get(note)[3] = 1;
                            }

                            // A bass note matched above 0.75 has its accumulated score, including
                            // earlier results, multiplied by twice the percentage. For example,
                            // 0.9 alone becomes 0.9 × 1.8 = 1.62, which favours chords whose bass
                            // is matched strongly.
                            if (chord.getBassNote().getName().equals(note.getName()) && percentage > 0.75) {
                                noteMatches.get(note)[0] *= 2 * percentage;
                            }

                            // Records which results matched this note, so the results that miss it
                            // can be found below.
                            if (!noteChordAnalyzeResult.contains(analyzeResult)) {
                                noteChordAnalyzeResult.add(analyzeResult);
                            }
                        }
                    }
                }
            }
        }


        List<Chord> chordSorts = new ArrayList<>();
        Map<Chord,double[]> chordMatches = new HashMap<>();
        for (Map.Entry<Chord,Map<Note,double[]>> entry: noteChordMatches.entrySet()) {
            Chord chord = entry.getKey();
            Map<Note, double[]> noteMatches = entry.getValue();
            Map<Note, List<AnalyzeResult>> noteAnalyzeResults = noteChordAnalyzeResults.get(entry.getKey());

            Map<AnalyzeResult, Integer> analyzeCounter = new HashMap<>();
            int countIgnoreSEnoughOriginResults = 0;
            for(Map.Entry<Note,double[]> entry1: noteMatches.entrySet()) {
                double[] noteMatch = entry1.getValue();
                Note note = entry1.getKey();

                // For a note not matched by every result, only the first result that misses it is
                // counted against the chord.
                if (noteAnalyzeResults.get(note).size() < analyzeResults.size()) {
                    AnalyzeResult missingAnalyzeResult = null;
                    for (AnalyzeResult finalAnalyzeResult : analyzeResults) {
                        if (!noteAnalyzeResults.get(note).contains(finalAnalyzeResult)) {
                            missingAnalyzeResult = finalAnalyzeResult;
                            break;
                        }
                    }

                    if (missingAnalyzeResult != null) {
                        if (!analyzeCounter.containsKey(missingAnalyzeResult)) {
                            analyzeCounter.put(missingAnalyzeResult, 1);
                        } else {
                            analyzeCounter.put(missingAnalyzeResult, analyzeCounter.get(missingAnalyzeResult) + 1);
                        }

                        // skip the note once the same analyze result misses more than one chord note
                        if (analyzeCounter.get(missingAnalyzeResult) > 1) {
                            continue;
                        }
                    }
                }

                // Notes that no result matched are skipped and do not count toward coverage.
                if (noteMatch[1] == 0) {
                    continue;
                }

                // only one note not found by both cepstrum and fft is accepted
                if (noteMatch[2] + noteMatch[3] < 2) {
                    if (countIgnoreSEnoughOriginResults > 0) {
                        continue;
                    }
                    countIgnoreSEnoughOriginResults++;
                }

                // Per chord, chordMatches holds the sum of per-note average scores, the number of
                // accepted notes and, set below, the share of the chord's notes that were
                // accepted.
                if (!chordMatches.containsKey(chord)) {
                    chordSorts.add(chord);
                    chordMatches.put(chord, new double[]{noteMatch[0] / noteMatch[1], 1d, 1d, 1d});
                } else {
                    chordMatches.get(chord)[0] += noteMatch[0] / noteMatch[1];
                    chordMatches.get(chord)[1]++;
                }
            }

            if (chordMatches.get(chord) != null) {
                chordMatches.get(chord)[2] = (double) chordMatches.get(chord)[1] / chord.getNotes().size();
            } else {
                chordMatches.remove(chord);
            }
        }

        Collections.sort(chordSorts, new ChordPercentageComparator(chordMatches));

        int chordThreashold = 100;
        Iterator<Chord> chordSortsIterator = chordSorts.iterator();
        while(chordSortsIterator.hasNext()) {
            Chord chord = chordSortsIterator.next();
            // A chord needs at least (n - 1) / n of its n notes accepted, in integer percent. A
            // four-note chord needs 75, so 3 of 4 passes and 2 of 4 fails. A three-note chord
            // needs 66, and 2 of 3 gives 66 and passes.
            if ((int)(chordMatches.get(chord)[2] * 100) < (chord.getNotes().size() - 1) * chordThreashold / chord.getNotes().size()) {
                chordSortsIterator.remove();
            }
        }


        // The percentage is the chord's score times its note share, relative to the highest such
        // product. For example, products of 2.4 and 1.8 give 100 and 75.
        if (chordSorts.size() > 0) {
            double maxProduct = 0;
            for (Chord chord: chordSorts) {
                double product = chordMatches.get(chord)[0] * chordMatches.get(chord)[2];
                if (product > maxProduct) {
                    maxProduct = product;
                }
            }

            for (Chord chord: chordSorts) {
                ChordDetection bestChordDetection = new ChordDetection();
                bestChordDetection.setChord(chord);
                bestChordDetection.setMatchPercentage((int) (chordMatches.get(chord)[0] * chordMatches.get(chord)[2] * 100 / maxProduct));
                bestChordDetections.add(bestChordDetection);
            }
        }

        return bestChordDetections;
    }

    /**
     * Scores chords like analyzeResultsAndDetectChords_NEW, with three differences. It repeats
     * each match priorityFactor times instead of flagging its origin, and it has no bass note
     * boost or agreement check. It reports the average per-note score as the percentage, and it
     * records each chord in extractedChords and prevChords under the attack being analyzed.
     */
    private List<ChordDetection> analyzeResultsAndDetectChords_OLD(List<AnalyzeResult> analyzeResults) {
        List<ChordDetection> bestChordDetections = new ArrayList<>();

        Map<Chord, Map<Note,double[]>> noteChordMatches = new HashMap<>();
        Map<Chord, Map<Note,List<AnalyzeResult>>> noteChordAnalyzeResults = new HashMap<>();

        for(List<Chord> chords: Chords.chordVariations.values()) {
            for(Chord _chord: chords) {
                Map<Note,double[]> noteMatches = new HashMap<>();
                Map<Note,List<AnalyzeResult>> noteAnalyzeResults = new HashMap<>();
                for(Note note: _chord.getNotes()) {
                    noteMatches.put(note, new double[]{0d,0d});
                    noteAnalyzeResults.put(note, new ArrayList<AnalyzeResult>());
                }
                noteChordMatches.put(_chord, noteMatches);
                noteChordAnalyzeResults.put(_chord, noteAnalyzeResults);
            }
        }

        if (Settings.dev() && Settings.sysout()) {
            System.out.println("");
            System.out.println("===================================");
            System.out.println("CHORD ANALYZE RESULTS");
            sysoutOriginAnalyzeResults(analyzeResults, Instances.CHORD_DETECTION);
        }

        for(AnalyzeResult analyzeResult: analyzeResults) {
            if (analyzeResult.getFrequencyMatches().size() == 0) {
                continue;
            }
            int maxFrequencyMatch = analyzeResult.getFrequencyMatches().get(0).matches;

            for(Map.Entry<Chord,Map<Note,double[]>> entry: noteChordMatches.entrySet()) {
                Map<Note, double[]> noteMatches = entry.getValue();
                Map<Note, List<AnalyzeResult>> noteAnalyzeResults = noteChordAnalyzeResults.get(entry.getKey());
                for(Map.Entry<Note,double[]> entry1: noteMatches.entrySet()) {
                    Note note = entry1.getKey();
                    List<AnalyzeResult> noteChordAnalyzeResult = noteAnalyzeResults.get(note);

                    for(FrequencyMatch frequencyMatch: analyzeResult.getFrequencyMatches()) {
                        if (note == frequencyMatch.note) {
                            for(int p=0; p<analyzeResult.getOrigin().getPriorityFactor(); p++) {
                                noteMatches.get(note)[0] += (frequencyMatch.matches * 1d) / maxFrequencyMatch; // score
                                noteMatches.get(note)[1]++; // score counter
                            }


                            if (!noteChordAnalyzeResult.contains(analyzeResult)) {
                                noteChordAnalyzeResult.add(analyzeResult);
                            }

                        }
                    }
                }
            }
        }


        List<Chord> chordSorts = new ArrayList<>();
        Map<Chord,double[]> chordMatches = new HashMap<>();
        for (Map.Entry<Chord,Map<Note,double[]>> entry: noteChordMatches.entrySet()) {
            Chord chord = entry.getKey();
            Map<Note, double[]> noteMatches = entry.getValue();
            Map<Note, List<AnalyzeResult>> noteAnalyzeResults = noteChordAnalyzeResults.get(entry.getKey());

            Map<AnalyzeResult, Integer> analyzeCounter = new HashMap<>();
            for(Map.Entry<Note,double[]> entry1: noteMatches.entrySet()) {
                double[] noteMatch = entry1.getValue();
                Note note = entry1.getKey();

                if (noteAnalyzeResults.get(note).size() < analyzeResults.size()) {
                    AnalyzeResult missingAnalyzeResult = null;
                    for (AnalyzeResult finalAnalyzeResult : analyzeResults) {
                        if (!noteAnalyzeResults.get(note).contains(finalAnalyzeResult)) {
                            missingAnalyzeResult = finalAnalyzeResult;
                            break;
                        }
                    }

                    if (missingAnalyzeResult != null) {
                        if (!analyzeCounter.containsKey(missingAnalyzeResult)) {
                            analyzeCounter.put(missingAnalyzeResult, 1);
                        } else {
                            analyzeCounter.put(missingAnalyzeResult, analyzeCounter.get(missingAnalyzeResult) + 1);
                        }

                        // skip the note once the same analyze result misses more than one chord note
                        if (analyzeCounter.get(missingAnalyzeResult) > 1) {
                            continue;
                        }
                    }
                }

                if (noteMatch[1] == 0) {
                    continue;
                }

                if (!chordMatches.containsKey(chord)) {
                    chordSorts.add(chord);
                    chordMatches.put(chord, new double[]{noteMatch[0] / noteMatch[1], 1d, 1d});
                } else {
                    chordMatches.get(chord)[0] += noteMatch[0] / noteMatch[1];
                    chordMatches.get(chord)[1]++;
                }
            }

            if (chordMatches.get(chord) != null) {
                chordMatches.get(chord)[2] = (double) chordMatches.get(chord)[1] / chord.getNotes().size();
            } else {
                chordMatches.remove(chord);
            }
        }

        Collections.sort(chordSorts, new ChordPercentageComparator(chordMatches));

        int chordThreashold = 100;
        Iterator<Chord> chordSortsIterator = chordSorts.iterator();
        while(chordSortsIterator.hasNext()) {
            Chord chord = chordSortsIterator.next();
            if ((int)(chordMatches.get(chord)[2] * 100) < (chord.getNotes().size() - 1) * chordThreashold / chord.getNotes().size()) {
                chordSortsIterator.remove();
            }
        }


        if (chordSorts.size() > 0) {
            for (Chord chord: chordSorts) {
                ChordDetection bestChordDetection = new ChordDetection();
                bestChordDetection.setChord(chord);
                // The percentage is the sum of per-note averages divided by the number of accepted
                // notes, times 100.
                bestChordDetection.setMatchPercentage((int) (chordMatches.get(chord)[0] * 100 / chordMatches.get(chord)[1]));
                bestChordDetections.add(bestChordDetection);

                extractedChords.add(bestChordDetection.getChord());

                if (!prevChords.containsKey(analyzingAttack)) {
                    prevChords.put(analyzingAttack, new HashMap<>());
                }
                prevChords.get(analyzingAttack).put(bestChordDetection.getChord(), bestChordDetection.getMatchPercentage());
            }
        }


        return bestChordDetections;
    }

    /**
     * Smooths chord choices over nearby attacks. For each window starting at attack i, it sums
     * chord percentages by name over attacks up to 11000 frames later, takes the highest sum as
     * the best chord and disables chords under 75 percent of it. It then applies
     * filterChordDetections to each detection in the window, and the next window starts at the
     * first attack more than 5000 frames after i. For attacks 0, 3000, 6000 and 12000, the first
     * window filters 0 to 6000, the second filters 6000 and 12000, and then the loop stops.
     */
    private void filterDetections() {
        int i = filterChordsFromAttackIndex;
        while (i < attacks.size()) {
            Detection detection = detections.get(attacks.get(i));
            Map<String,Integer> chordMatches = new HashMap<>();
            Map<Detection,Map<String,Integer>> detectionsTest = new HashMap<>();
            Chord bestChord = null;
            int minFilterChordsFromAttackI = i;
            int endAt = 0;

            // sum up the chord matches of the attacks following within 11000 frames
            for (int j = i; j < attacks.size(); j++) {
                Detection d = detections.get(attacks.get(j));
                if (minFilterChordsFromAttackI == i && attacks.get(j) > attacks.get(i) + 5000) {
                    minFilterChordsFromAttackI = j;
                }

                if (d.getAttack() > detection.getAttack() + 11000) {
                    endAt = j;
                    break;
                }

                if (!detectionsTest.containsKey(d)) {
                    detectionsTest.put(d, new HashMap<>());
                }
                for (ChordDetection chordDetection : d.getChordDetections()) {
                    Chord chord = chordDetection.getChord();
                    if (!chordMatches.containsKey(chord.getName())) {
                        chordMatches.put(chord.getName(), chordDetection.getMatchPercentage());
                    } else {
                        chordMatches.put(chord.getName(), chordMatches.get(chord.getName()) + chordDetection.getMatchPercentage());
                    }

                    if (!detectionsTest.get(d).containsKey(chord.getName())) {
                        detectionsTest.get(d).put(chord.getName(), chordDetection.getMatchPercentage());
                    } else {
                        detectionsTest.get(d).put(chord.getName(), detectionsTest.get(d).get(chord.getName()) + chordDetection.getMatchPercentage());
                    }

                    if (bestChord == null || chordMatches.get(chord.getName()) > chordMatches.get(bestChord.getName())) {
                        bestChord = chord;
                    }
                }
            }

            // Without any attack more than 5000 frames after i, the window is not complete yet.
            // The loop stops and filterChordsFromAttackIndex stays as it is, so a later call
            // starts here again.
            if (minFilterChordsFromAttackI == i) {
                break;
            }
            int lastIndex = endAt > 0 ? endAt : attacks.size() - 1;
            for (int j = i; j <= lastIndex; j++) {
                Detection d2 = detections.get(attacks.get(j));

                // The first attack past the 11000-frame window is not filtered. Reaching it saves
                // the next window's start as the starting point for later calls.
                if (endAt > 0 && j == endAt) {
                    filterChordsFromAttackIndex = minFilterChordsFromAttackI;
                    break;
                }

                for (ChordDetection chordDetection : d2.getChordDetections()) {
                    Chord chord = chordDetection.getChord();
                    // Final chord detections keep their disabled state.
                    if (chordDetection.isFinal()) {
                        continue;
                    }

                    if (chordMatches.get(chord.getName()) < chordMatches.get(bestChord.getName()) * 0.75) {
                        chordDetection.setDisabled(true);
                    } else {
                        chordDetection.setDisabled(false);
                    }
                }

                filterChordDetections(d2);
            }

            if (minFilterChordsFromAttackI > i) {
                i = minFilterChordsFromAttackI;
            } else {
                i++;
            }
        }


        // Walking back from the second newest attack, the chord detections of attacks more than
        // 44000 frames before the newest one are marked final, so later filter passes leave them
        // unchanged. Meeting a chord detection that is already final returns at once, leaving
        // older attacks as they are.
        for(int j=attacks.size() - 2; j>0; j--) {
            Detection detection = detections.get(attacks.get(j));
            if (attacks.get(attacks.size() - 1) - detection.getAttack() > 44000) {
                for(ChordDetection chordDetection: detection.getChordDetections()) {
                    if (chordDetection.isFinal()) {
                        return;
                    }
                    chordDetection.setFinal(true);
                }
            }
        }
    }

    /**
     * Returns the chord with the highest accumulated score in noteChordScore under the detection's
     * bass note. When that note has no entry, the detection's own chord is returned. Equal scores
     * keep the first chord met in HashMap order.
     */
    private Chord getBestChord(ChordDetection chordDetection) {
        Chord bestChord = null;

        if (noteChordScore.containsKey(chordDetection.getChord().getBassNote())) {

            Map<Chord, Integer> chordScores = noteChordScore.get(chordDetection.getChord().getBassNote());
            for (Chord chord : chordScores.keySet()) {
                if (bestChord == null || chordScores.get(chord) > chordScores.get(bestChord)) {
                    bestChord = chord;
                }
            }
        }

        if (bestChord == null) {
            bestChord = chordDetection.getChord();
        }

        return bestChord;
    }

    /**
     * Filters the chords of one detection. If any chord detection is final, nothing changes.
     * Otherwise each chord first adds its percentage once to the bass-note tables, and chords
     * under 75 percent of the best percentage are disabled. Among the enabled ones, those sharing
     * fewer notes with the detection's note detections than the best-sharing chord are disabled
     * too. With no note detections every count is 0, so this last step disables nothing.
     */
    private void filterChordDetections(Detection detection) {
        List<NoteDetection> noteDetections = detection.getNoteDetections();
        Map<Note, Integer> notes = new HashMap<>();
        List<ChordDetection> detections = detection.getChordDetections();
        Map<Note, Integer> chordNotes = new HashMap<>();
        Map<String, Integer> chordCounter = new HashMap<>();

        if (noteDetections != null) {
            for (NoteDetection noteDetection: noteDetections) {
                notes.put(noteDetection.getNote(), noteDetection.getMatchPercentage());
                chordNotes.put(noteDetection.getNote(), noteDetection.getMatchPercentage());
            }
        }

        int bestChordCounter = 0;
        int bestMatchPercentage = 0;
        int maxChordLength = 0;
        for (ChordDetection chordDetection: detections) {
            // A single final chord detection leaves the whole detection untouched, including its
            // bass-note score contributions.
            if (chordDetection.isFinal()) {
                return;
            }

            if (!chordCounter.containsKey(chordDetection.getChord().getName())) {
                chordCounter.put(chordDetection.getChord().getName(), 1);
            } else {
                chordCounter.put(chordDetection.getChord().getName(), chordCounter.get(chordDetection.getChord().getName()) + 1);
            }

            if (chordCounter.get(chordDetection.getChord().getName()) > bestChordCounter) {
                bestChordCounter = chordCounter.get(chordDetection.getChord().getName());
            }

            if (chordDetection.getMatchPercentage() >= bestMatchPercentage) {
                bestMatchPercentage = chordDetection.getMatchPercentage();
                if (chordDetection.getChord().getNotes().size() > maxChordLength) {
                    maxChordLength = chordDetection.getChord().getNotes().size();
                }
            }
        }

        Map<ChordDetection, Integer> chordNoteMatches = new HashMap<>();
        int maxChordNoteMatches = 0;
        for (ChordDetection chordDetection: detections) {
            Chord chord = chordDetection.getChord();
            Note bassNote = chord.getBassNote();
            // Bass notes above level 1 are folded to their level 1 note by name, so scores for the
            // same bass in different octaves add up together. Notes at level 1 or lower stay as
            // they are.
            if (bassNote.getLevel() > 1) {
                bassNote = Notes.INSTANCES.get(bassNote.getName() + "1");
            }

            if (!noteChordNameScore.containsKey(bassNote)) {
                noteChordNameScore.put(bassNote, new HashMap<>());
                noteChordScore.put(bassNote, new HashMap<>());
            }
            if (!noteChordNameScore.get(bassNote).containsKey(chord.getName())) {
                noteChordNameScore.get(bassNote).put(chord.getName(), 0);
            }
            if (!noteChordScore.get(bassNote).containsKey(chord)) {
                noteChordScore.get(bassNote).put(chord, 0);
            }

            // every chord detection adds to the bass note scores only once
            if (!noteChordScoreDetections.contains(chordDetection)) {
                noteChordScoreDetections.add(chordDetection);
                noteChordNameScore.get(bassNote).put(chord.getName(), noteChordNameScore.get(bassNote).get(chord.getName()) + chordDetection.getMatchPercentage());
                noteChordScore.get(bassNote).put(chord, noteChordScore.get(bassNote).get(chord) + chordDetection.getMatchPercentage());
            }

            if (chordDetection.isFinal()) {
                continue;
            }

            // With a best of 100, a chord at 70 is disabled, and one at 80 keeps its state, which
            // may still be disabled from filterDetections.
            if (chordDetection.getMatchPercentage() < bestMatchPercentage * 0.75) {
                chordDetection.setDisabled(true);
            }

            if (chordDetection.isDisabled()) {
                continue;
            }

            // Counts the chord notes present among the detection's note detections, looked up as
            // HashMap keys.
            int chordNoteMatchCount = 0;
            for (Note note : chord.getNotes()) {
                if (chordNotes.containsKey(note)) {
                    chordNoteMatchCount++;
                }
            }
            chordNoteMatches.put(chordDetection, chordNoteMatchCount);
            if (chordNoteMatchCount > maxChordNoteMatches) {
                maxChordNoteMatches = chordNoteMatchCount;
            }
        }

        // keep only the chords sharing the most notes with the detected notes
        for (ChordDetection chordDetection : chordNoteMatches.keySet()) {
            if (!chordDetection.isFinal() && chordNoteMatches.get(chordDetection) < maxChordNoteMatches) {
                chordDetection.setDisabled(true);
            }
        }
    }

    /**
     * Turns the analyzer results into per-note scores: each note keeps a sum, starting at -1, and
     * a count. Each positive match adds its percentage of the result's first match, times 100 and
     * truncated, once per unit of the origin's priority factor. For example, 30 against 40 with a
     * factor of 2 adds 75 twice, giving 149 over 2, an integer average of 74. Overtone boosting
     * may then merge scores between notes before filterResults picks the detections.
     */
    private List<NoteDetection> analyzeResultsAndDetectNote(List<AnalyzeResult> analyzeResults) {
        Map<Note, Integer[]> notesMatches = new HashMap<>();
        for(Note note: Notes.INSTANCES.values()) {
            notesMatches.put(note, new Integer[]{-1, 0});
        }

        if (Settings.dev() && Settings.sysout()) {
            System.out.println("");
            System.out.println("RESULTS FROM SECOND " + ((float) analyzingAttack / 44100));
            System.out.println("===================================");
            System.out.println("NOTE ANALYZE RESULTS");
            sysoutOriginAnalyzeResults(analyzeResults, Instances.NOTE_DETECTION);
        }

        for(AnalyzeResult analyzeResult: analyzeResults) {
            if (analyzeResult.getFrequencyMatches().size() == 0) {
                continue;
            }

            List<FrequencyMatch> frequencyMatches = analyzeResult.getFrequencyMatches();

            // A first match count of zero or less falls back to 1, so the division below never
            // divides by zero.
            float maxFrequencyMatch = (frequencyMatches.size() > 0 && frequencyMatches.get(0).matches > 0) ? frequencyMatches.get(0).matches : 1;

            for(FrequencyMatch frequencyMatch: frequencyMatches) {
                if (frequencyMatch.matches <= 0) {
                    continue;
                }


                float percentage = frequencyMatch.matches / maxFrequencyMatch;
                Note note = frequencyMatch.note;

                if (notesMatches.containsKey(frequencyMatch.note)) {
                    for(int p=0; p<analyzeResult.getOrigin().getPriorityFactor(); p++) {
                        notesMatches.get(note)[0] = (int) (notesMatches.get(note)[0] + percentage * 100);
                        notesMatches.get(note)[1]++;
                    }
                }
            }
        }

        // Takes each ordered pair of notes. When the second note's frequency lies within 1 Hz of
        // one of the first note's listed frequencies, the first note's sum and count are added to
        // the second's, under four conditions. Both must have scores, the second must average
        // above boostOvertonesMinPercentage but below the first, and the names must differ unless
        // equal names are allowed. For example, 180 over 2 and 160 over 2 merge into 340 over 4,
        // which is 85. Pairs are visited in HashMap order, and later checks see earlier merges.
        if (boostOvertones) {
            for (Note note : notesMatches.keySet()) {
                for (Note _note: notesMatches.keySet()) {
                    if (note == _note) {
                        continue;
                    }

                    for(double frequency: note.getFrequencies()) {
                        if (_note.getFrequency() > frequency - 1 && _note.getFrequency() < frequency + 1) {
                            if (notesMatches.get(note)[1] > 0 && notesMatches.get(_note)[1] > 0 &&
                                    notesMatches.get(_note)[0] / notesMatches.get(_note)[1]  > boostOvertonesMinPercentage && notesMatches.get(_note)[0] / notesMatches.get(_note)[1] < notesMatches.get(note)[0] / notesMatches.get(note)[1] &&
                                    (boostOvertonesBoostEqualNotes || !_note.getName().equals(note.getName()))) {
                                notesMatches.get(_note)[0] = notesMatches.get(note)[0] + notesMatches.get(_note)[0];
                                notesMatches.get(_note)[1] = notesMatches.get(note)[1] + notesMatches.get(_note)[1];
                            }
                        }
                    }
                 }
            }
        }

        return filterResults(notesMatches);
    }

    /**
     * Prints each result's positive matches when dev mode is on or a frame is pinned. The shown
     * callers additionally require dev and sysout.
     */
    private void sysoutOriginAnalyzeResults(List<AnalyzeResult> analyzeResults, Instances instance) {
        if (!Settings.dev() && this.lookAtFrame == 0) {
            return;
        }

        for(AnalyzeResult analyzeResult: analyzeResults) {
            System.out.println("==================================");
            System.out.println(analyzeResult.getOrigin());
            System.out.println("==================================");

            for (FrequencyMatch frequencyMatch : analyzeResult.getFrequencyMatches()) {
                if (frequencyMatch.matches > 0) {
                    System.out.println(frequencyMatch.note.getName() + frequencyMatch.note.getLevel() + ("(" + frequencyMatch.note.getFrequency() + "Hz)") + ": " + frequencyMatch.matches);
                }
            }
        }
        System.out.println("");
        System.out.println("");
    }

    /**
     * Integer averages are compared, so 149 over 2 gives 74, which passes with a
     * requiredAnalyzeScore of 2 and a requiredNotePercentage of 70.
     */
    private boolean hasEnoughScore(Integer[] noteMatch) {
        if (noteMatch[1] >= requiredAnalyzeScore && noteMatch[0] / noteMatch[1] > requiredNotePercentage) {
            return true;
        }

        return false;
    }

    /**
     * Chooses the best note and lists the others. Notes without enough score are removed first, as
     * are notes whose next octave was found at the most recent stored attack. The best note is
     * then picked by highest average under sustain rules and raised to its highest remaining
     * octave. Every note left in notesMatches is also saved to prevNotes for later attacks.
     */
    private List<NoteDetection> filterResults(Map<Note, Integer[]> notesMatches) {
        List<NoteDetection> bestNoteDetections = new ArrayList();

        Iterator<Map.Entry<Note, Integer[]>> entryIterator = notesMatches.entrySet().iterator();
        Map.Entry<Note, Integer[]> entry;
        Note note = null;
        // filter by min score
        while (entryIterator.hasNext()) {
            entry = entryIterator.next();
            Note _note = entry.getKey();
            Note highOctaveNote = Notes.INSTANCES.get(_note.getName() + (_note.getLevel() + 1));
            if (!hasEnoughScore(entry.getValue())) {
                entryIterator.remove();
                continue;
            }

            // attacks does not yet contain the attack under analysis, because analyze adds it
            // after detection, so its last entry is the previous stored detection.
            if (highOctaveNote != null && attacks.size() > 0 && prevNotes.get(attacks.get(attacks.size() - 1)) != null && prevNotes.get(attacks.get(attacks.size() - 1)).containsKey(highOctaveNote)) {
                entryIterator.remove();
                continue;
            }
        }

        Boolean hasHighMatchingNote = newHighMatchingNoteExist(notesMatches);
        for(Map.Entry<Note, Integer[]> _entry: notesMatches.entrySet()) {
            // When a note that is not sustaining reaches highMatchingNotePercentage, sustaining
            // notes cannot be picked. Otherwise, a candidate whose last appearance is more recent
            // than the current pick's, by calcSustainFactor, is skipped. A candidate must also
            // beat the current pick's integer average and be at least minLevel.
            if ((hasHighMatchingNote && isSustainingNote(_entry.getKey())) || (!hasHighMatchingNote && note != null && calcSustainFactor(note) < calcSustainFactor(_entry.getKey()))) {
                continue;
            }

            if (note != null && _entry.getValue()[0] / _entry.getValue()[1] <= notesMatches.get(note)[0] / notesMatches.get(note)[1]) {
                continue;
            }

            if (_entry.getKey().getLevel() < minLevel) {
                continue;
            }

            note = _entry.getKey();
        }

        // prefer the highest octave of the chosen note
        for(Map.Entry<Note, Integer[]> _entry: notesMatches.entrySet()) {
            // If no note was picked above, the first entry at minLevel or higher is taken, and
            // only higher octaves of that name met after it can replace it. A note is therefore
            // chosen whenever any entry qualifies.
            if (note == null || note.getName().equals(_entry.getKey().getName()) && note.getLevel() < _entry.getKey().getLevel()) {
                if (_entry.getKey().getLevel() >= minLevel) {
                    note = _entry.getKey();
                }
            }
        }

        if (note != null) {
            NoteDetection bestNoteDetection = new NoteDetection();
            bestNoteDetection.setResults(notesMatches);
            bestNoteDetection.setNote(note);
            bestNoteDetection.setMatchPercentage(notesMatches.get(note)[0] / notesMatches.get(note)[1]);
            bestNoteDetection.setBestDetection(true);

            bestNoteDetections.add(bestNoteDetection);

            // add the remaining notes as further detections
            for(Map.Entry<Note, Integer[]> _entry: notesMatches.entrySet()) {
                Note _note = _entry.getKey();
                Integer[] noteMatch = _entry.getValue();

                // The best note itself and null keys are skipped. With
                // filterLowerEqualNoteMatches, every other octave of the best note's name is
                // skipped as well.
                if (filterLowerEqualNoteMatches && _note.getName().equals(note.getName()) || _note == note || _note == null) {
                    continue;
                }

                NoteDetection noteDetection = new NoteDetection();
                noteDetection.setMatchPercentage(noteMatch[0] / noteMatch[1]);
                noteDetection.setNote(_note);
                noteDetection.setDisabled(false);

                bestNoteDetections.add(noteDetection);
            }
        }

        // of two detections with the same note name only the higher octave stays enabled
        for(NoteDetection noteDetection1: bestNoteDetections) {
            for(NoteDetection noteDetection2: bestNoteDetections) {
                if (noteDetection1.getNote() != null && noteDetection2.getNote() != null && noteDetection1.getNote().getName().equals(noteDetection2.getNote().getName()) && noteDetection1.getNote().getLevel() > noteDetection2.getNote().getLevel()) {
                    noteDetection1.setDisabled(false);
                    noteDetection2.setDisabled(true);
                }
            }
        }

        // Records each remaining note's integer average under analyzingAttack. Nothing is stored
        // for an attack whose notes all failed the score filter.
        if (notesMatches.size() > 0) {
            prevNotes.put(analyzingAttack, new HashMap<>());
            for (Map.Entry<Note, Integer[]> _entry: notesMatches.entrySet()) {
                Note note1 = _entry.getKey();

                Integer[] noteMatch = _entry.getValue();
                prevNotes.get(analyzingAttack).put(note1, noteMatch[0] / noteMatch[1]);
                // Optionally, the last note of getLowerFrequencyNotes is recorded with the same
                // average, unless it already has its own entry.
                if (addLowerFrequencyLevelToPrevNotes && note1.getLowerFrequencyNotes().size() > 0) {
                    Note lowestNote = note1.getLowerFrequencyNotes().get(note1.getLowerFrequencyNotes().size() - 1);
                    if (!prevNotes.get(analyzingAttack).containsKey(lowestNote)) {
                        prevNotes.get(analyzingAttack).put(lowestNote, noteMatch[0] / noteMatch[1]);
                    }
                }
            }
        }

        return bestNoteDetections;
    }

    /**
     * Finds the newest stored attack whose notes include this note, or its next or last octave. It
     * returns that attack divided by analyzingAttack, so values near 1 mean the note was heard
     * recently. A return of 0 means it was never heard or the note is null.
     */
    private double calcSustainFactor(Note note) {
        if (note != null) {
            for (int i = attacks.size() - 1; i >= 0; i--) {
                int attack = attacks.get(i);
                if (prevNotes.get(attack) != null) {
                    if (prevNotes.get(attack).get(note) != null || (note.getNextOctave() != null && prevNotes.get(attack).get(note.getNextOctave()) != null) || note.getLastOctave() != null && prevNotes.get(attack).get(note.getLastOctave()) != null) {
                        // For example, 30000 / 44100 gives about 0.68, and an attack equal to
                        // analyzingAttack gives 1.
                        return (double) attack / analyzingAttack;
                    }
                }
            }
        }

        return 0;
    }

    /**
     * Returns true when any stored attack less than sustainingNoteFrameSize frames before
     * analyzingAttack recorded a note of the same name, in any octave. With a size of 20000 and an
     * analyzingAttack of 50000, entries from 30001 on are checked.
     */
    private boolean isSustainingNote(Note note) {
        Iterator<Map.Entry<Integer,Map<Note,Integer>>> iterator = prevNotes.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry<Integer,Map<Note,Integer>> entry = iterator.next();
            int prevAtt = entry.getKey();
            Map<Note,Integer> prevNotes = entry.getValue();
            if (analyzingAttack - prevAtt < sustainingNoteFrameSize) {
                Iterator<Note> iterator1 = prevNotes.keySet().iterator();
                while (iterator1.hasNext()) {
                    Note note1 = iterator1.next();
                    if (note.getName().equals(note1.getName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns true when some note that is not sustaining has an integer average of at least
     * highMatchingNotePercentage.
     */
    private boolean newHighMatchingNoteExist(Map<Note, Integer[]> notesMatches) {
        for(Map.Entry<Note, Integer[]> entry: notesMatches.entrySet()) {
            if (!isSustainingNote(entry.getKey()) && entry.getValue()[0] / entry.getValue()[1] >= highMatchingNotePercentage) {
                return true;
            }
        }

        return false;
    }

    /**
     * Scans forward by SCAN_FOR_ATTACK_FRAME_SIZE_STEPS. For each frame, it sums the distances
     * between successive autocorrelation peak indices, not counting a distance from a peak at
     * index 0. When the current sum lies within 3 of each of the sums one to three steps back, it
     * returns the position four steps back. A return of -1 means the end of the usable buffer was
     * reached.
     */
    private int scanForNextAttackByPeakDistance(AudioData audioData, int analyzeFrom) {
        float[] _audioData = audioData.getAudioData();
        int sampleSize = _audioData.length;
        int frameSize = sampleSize - Settings.getInt("BINS") - Settings.getInt("SCAN_FOR_ATTACK_SUSTAIN_OFFSET");
        int steps = Settings.getInt("SCAN_FOR_ATTACK_FRAME_SIZE_STEPS");

        List<Double> outputs = new ArrayList<>();
        List<Double> outputs2 = new ArrayList<>();

        // The usable end leaves BINS plus SCAN_FOR_ATTACK_SUSTAIN_OFFSET samples after the last
        // frame start.
        while (analyzeFrom < frameSize) {
            double[] frame = new double[Settings.getInt("SCAN_FOR_ATTACK_FRAME_SIZE")];
            for (int i = 0; i < Settings.getInt("SCAN_FOR_ATTACK_FRAME_SIZE"); i++) {
                frame[i] = _audioData[i + analyzeFrom];
            }

            double[] autocorr = AutocorrelationAnalyzer.getInstance(Instances.DEFAULT).fftAutoCorrelation(frame);

            List<Integer> peaks = PeakAnalyzer.getInstance(Instances.DEFAULT).extractPeakIndices(autocorr);
            double diffs = 0;
            int lastPeak = 0;
            for(Integer peak: peaks) {
                if (lastPeak > 0) {
                    diffs += peak - lastPeak;
                }
                lastPeak = peak;
            }
            outputs.add(diffs);
            // an attack is assumed once the peak distances stay stable over the last frames
            if (outputs.size() > 4) {
                for (int j = 2; j < 5; j++) {
                    if (diffs <= outputs.get(outputs.size() - j) + 3) {
                        if (diffs >= outputs.get(outputs.size() - j) - 3) {
                            if (j == 4) {
                                if (Settings.dev() && Settings.sysout()) {
                                    System.out.println("TRYING: " + (analyzeFrom - steps * 3));
                                }
                                return analyzeFrom - steps * 4;
                            } else {
                                continue;
                            }
                        }
                    }

                    break;
                }
            }
            analyzeFrom += steps;
        }

        return -1;
    }

    /**
     * Looks for the next attack from analyzeFrom, using the autocorrelation peaks of frames at
     * steps of scanForAttackFrameSizeSteps. The peak power of each frame goes into a sliding
     * window. A frame whose power is not exceeded by the four frames before it or the five after
     * it counts as an attack if it also passes the diffs comparison and loudEnough, and the result
     * adds scanForAttackSustainOffset. It returns -1 at the end of the usable buffer or after
     * stop().
     */
    private int scanForNextAttack(AudioData audioData, int analyzeFrom) throws InterruptedException, ExecutionException {
        float[] _audioData = audioData.getAudioData();
        int sampleSize = _audioData.length;
        int frameSize = sampleSize - Settings.getInt("BINS") - Settings.getInt("SCAN_FOR_ATTACK_SUSTAIN_OFFSET");

        List<Double> outputs = new ArrayList<>();
        List<Double> outputs2 = new ArrayList<>();

        // Scanning never starts before frame 4500.
        if (analyzeFrom <= 4500) {
            analyzeFrom = 4500;
        }

        Map<Integer,Scan> scans = new HashMap<>();

        while (analyzeFrom < frameSize && !stop) {

            // scan a batch of frames in parallel
            if (!scans.containsKey(analyzeFrom)) {
                MultiThreadingProcessor<Scan> scanMultiThreadingProcessor = new MultiThreadingProcessor<>();
                List<MultiThreadingProcessor.Task<Scan>> tasks = new ArrayList<>();
                int taskCount = 0;
                // Queues up to scanForAttackThreadPoolSize positions from here at the step size.
                // The results are cached by start frame and consumed one per loop iteration, so
                // the next batch starts after the last cached one. With steps of 512 and a pool of
                // 8 from 4500, frames 4500 to 8084 are computed together.
                for (int i = analyzeFrom; i < frameSize && taskCount != scanForAttackThreadPoolSize; i += scanForAttackFrameSizeSteps) {
                    taskCount++;

                    int currentAddFrom = i;
                    tasks.add(() -> {
                        int analyzeFrameSize = scanForAttackFrameSize / scanForAttackDownsampleFactor;
                        double[] frame = new double[analyzeFrameSize];
                        for (int i1 = 0; i1 < analyzeFrameSize; i1++) {
                            frame[i1] = _audioData[(i1 * scanForAttackDownsampleFactor + i1) + currentAddFrom];
                        }

                        double[] autocorr = AutocorrelationAnalyzer.getInstance(Instances.DEFAULT).fftAutoCorrelation(frame);
                        Scan scan = new Scan();
                        scan.setAttack(currentAddFrom);
                        scan.setToScan(frame);
                        scan.setPeaks(PeakAnalyzer.getInstance(Instances.DEFAULT).extractPeakIndices(autocorr));

                        return scan;
                    });
                }

                for(Scan scan: scanMultiThreadingProcessor.execute(tasks)) {
                    scans.put(scan.getAttack(), scan);
                }
            }

            Scan scan = scans.get(analyzeFrom);

            List<Integer> peaks = scan.getPeaks();

            double diffs = 0;
            // The peak power is the sum of the absolute frame samples at the autocorrelation peak
            // indices.
            double peakPower = 0;
            for (Integer peak : peaks) {
                peakPower += Math.abs(scan.getToScan()[peak]);
            }
            diffs /= peaks.size();

            outputs.add(peakPower);
            outputs2.add(diffs);
            // With more than ten values, the window covers the current frame and the ten before
            // it. The oldest value is removed after each check, which keeps the window at that
            // size.
            if (outputs.size() > 10) {
                boolean canScan = true;
                // The candidate is the value five positions back. The first loop checks it against
                // the four values before it and the second against the five after it. Each loop
                // also compares the candidate with itself, which passes.
                for(int i=6;i<=10;i++) {
                    if (outputs.get(outputs.size() - i) > outputs.get(outputs.size() - 6)) {
                        canScan = false;
                        break;
                    }
                }

                if (canScan) {
                    for(int i=1;i<=6;i++) {
                        if (outputs.get(outputs.size() - i) > outputs.get(outputs.size() - 6)) {
                            canScan = false;

                            break;
                        }
                    }
                    if (canScan) {
                        for (int j = 2; j <= 6; j++) {
                            if ((diffs <= outputs2.get(outputs2.size() - j) + 4)) {
                                if (diffs >= (outputs2.get(outputs2.size() - j) - 4)) {
                                    if (j == 6) {
                                        // The candidate is five steps back. With steps of 512 and
                                        // the current frame at 20000, the attack is 17440, and the
                                        // returned frame is 17440 plus the sustain offset. If the
                                        // candidate is too quiet, the scan goes on.
                                        int attack = analyzeFrom - scanForAttackFrameSizeSteps * 5;

                                        if (loudEnough(attack, audioData)) {
                                            if (Settings.dev() && Settings.sysout()) {
                                                System.out.println("TRYING: " + attack + " (" + (attack / 44100f) + ")");
                                            }
                                            return attack + scanForAttackSustainOffset;
                                        }
                                    } else {
                                        continue;
                                    }

                                    break;
                                }
                            }

                            break;
                        }
                    }
                }


                outputs2.remove(0);
                outputs.remove(0);
            }

            analyzeFrom += scanForAttackFrameSizeSteps;
        }

        return -1;
    }

    /**
     * Averages the absolute sample values over sampleRate samples from the attack. The attack is
     * rejected when that average is not above 30 percent of the buffer's average volume; with an
     * average volume of 0.2, the threshold is 0.06. If fewer samples remain, the attack is
     * accepted without a check.
     */
    private boolean loudEnough(int attack, AudioData audioData) {
        int sustainLength = (int) audioData.getSampleRate();
        if (attack + sustainLength < audioData.getAudioData().length) {
            float average = 0;
            for (int i = 0; i < sustainLength; i++) {
                average += Math.abs(audioData.getAudioData()[attack + i]);
            }

            average = average / sustainLength;

            if (!(average > audioData.getAverageVolume() * 0.3)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Looks for a rise in loudness. Each frame of absolute sample values is reduced to the sum of
     * its peaks above half the average volume, divided by the number of peaks found. Once enough
     * frames are collected, the largest rise between neighbouring frames is tested against a
     * difference factor and the buffer mean. The frames after the rise must also not fall below
     * the frame before it. The result is the start of the louder frame plus the sustain offset, or
     * -1 when no rise qualifies.
     */
    private int scanForNextAttackByAmplitude(AudioData audioData, int analyzeFrom) {
        float[] _audioData = audioData.getAudioData();
        int frameLength = _audioData.length - Settings.getInt("BINS") - Settings.getInt("SCAN_FOR_ATTACK_BY_AMPLITUDE_SUSTAIN_OFFSET");

        float average = 0;
        for(int i=0;i<_audioData.length;i++) {
            average += _audioData[i];
        }
        average = average / _audioData.length;

        // Returns -1 at once when the start lies inside the last BINS samples.
        if (analyzeFrom > _audioData.length - Settings.getInt("BINS")) {
            return -1;
        }

        List<double[]> outputs = new ArrayList<>();
        while (analyzeFrom < frameLength) {
            double[] frameSum = new double[]{analyzeFrom,0};

            int frameSize = Settings.getInt("SCAN_FOR_ATTACK_BY_AMPLITUDE_FRAME_SIZE");
            double[] toAnalyze = new double[frameSize];
            int realAnalyzeFrame = analyzeFrom;
            for (int i = realAnalyzeFrame; i < frameSize + realAnalyzeFrame && i < frameLength; i++) {
                if (_audioData[i] > 0) {
                    toAnalyze[i - realAnalyzeFrame] = _audioData[i];
                } else {
                    toAnalyze[i - realAnalyzeFrame] = _audioData[i] * -1;
                }
            }

            List<Integer> peaks = PeakAnalyzer.getInstance(Instances.NOTE_DETECTION).extractPositivePeakIndices(toAnalyze);

            for (int i = 0; i < peaks.size(); i++) {
                if (toAnalyze[peaks.get(i)] > audioData.getAverageVolume() * 0.5) {
                    frameSum[1] += toAnalyze[peaks.get(i)];
                }
            }

            // Dividing by all peaks found, not only those over the threshold, lowers the value for
            // frames with many quiet peaks.
            frameSum[1] = frameSum[1] / peaks.size();
            outputs.add(frameSum);

            if (outputs.size() > (Settings.getInt("BINS") + Settings.getInt("SCAN_FOR_ATTACK_BY_AMPLITUDE_SUSTAIN_OFFSET")) / Settings.getInt("SCAN_FOR_ATTACK_BY_AMPLITUDE_FRAME_SIZE")) {
                double[][] matchValues = new double[][]{{0,0},{0,0}};

                // find the largest rise between two neighbouring frames
                int bestSliceFoundIndex = 0;
                // The last SCAN_FOR_ATTACK_BY_AMPLITUDE_CHECK_SCAN_PARTS_AFTER_MATCH frames are
                // left out, so that many frames remain after any rise for the check below.
                for(int i=0;i<outputs.size() - Settings.getInt("SCAN_FOR_ATTACK_BY_AMPLITUDE_CHECK_SCAN_PARTS_AFTER_MATCH");i++) {
                    if (i == 0) {
                        continue;
                    }
                    double[] current = outputs.get(i);
                    double[] last = outputs.get(i - 1);
                    if (current[1] - last[1] > matchValues[0][1] - matchValues[1][1]) {
                        matchValues[0][0] = current[0];
                        matchValues[0][1] = current[1];
                        matchValues[1][0] = last[0];
                        matchValues[1][1] = last[1];
                        bestSliceFoundIndex = i;
                    }
                }
                // The later frame of the rise must exceed the earlier one times
                // SCAN_FOR_ATTACK_BY_AMPLITUDE_FRAME_SUM_DIFFERENCE_FACTOR, and must also exceed
                // the buffer mean computed above.
                if (matchValues[0][1] > matchValues[1][1] * Settings.getFloat("SCAN_FOR_ATTACK_BY_AMPLITUDE_FRAME_SUM_DIFFERENCE_FACTOR")) {
                    if (matchValues[0][1] > average) {
                        boolean noLouderValueAfter = false;
                        bestSliceFoundIndex++;

                        // Any following frame quieter than the frame before the rise sets
                        // noLouderValueAfter, and then this window gives no attack.
                        for (int s = bestSliceFoundIndex; (s) < Settings.getInt("SCAN_FOR_ATTACK_BY_AMPLITUDE_CHECK_SCAN_PARTS_AFTER_MATCH") + bestSliceFoundIndex; s++) {
                            double[] laterFrame = outputs.get(s);
                            if (matchValues[1][1] > laterFrame[1]) {
                                noLouderValueAfter = true;
                            }
                        }

                        if (!noLouderValueAfter) {
                            // matchValues[0][0] holds the start frame of the louder frame of the
                            // rise.
                            int finalAttack = (int) matchValues[0][0] + Settings.getInt("SCAN_FOR_ATTACK_BY_AMPLITUDE_SUSTAIN_OFFSET");
                            return finalAttack;
                        }
                    }
                }

                // Drops the oldest frame so the window slides forward by one step.
                outputs.remove(0);
            }

            analyzeFrom += Settings.getInt("SCAN_FOR_ATTACK_BY_AMPLITUDE_FRAME_SIZE_STEPS");
        }

        return -1;
    }

    /**
     * Replaces the global noise profile with the mean magnitude and mean average volume of the
     * given profiles; for example, magnitudes of 2 and 4 give 3. An empty list leaves the current
     * profile in place.
     */
    private void setNoise(List<Noise> noises) {
        if (noises.size() == 0) {
            return;
        }

        double magnitude = 0;
        double amounts = 0;
        double volume = 0;
        for(Noise noise: noises) {
            magnitude += noise.getMagnitude().value;
            amounts += 1;
            volume += noise.getAverageVolume();
        }

        Noise noise = new Noise();
        Magnitude mag = new Magnitude();
        mag.value = magnitude / amounts;
        noise.setMagnitude(mag);
        noise.setAverageVolume(volume / amounts);
        Noise.setNoise(noise);
    }

    /**
     * These instance methods read and write the static flags, so changing them on one analyzer
     * changes them for all.
     */
    public boolean detectNotes() {
        return detectNotes;
    }

    public boolean detectChords() {
        return detectChords;
    }

    public void detectNotes(boolean detectNotes) {
        AudioAnalyzer.detectNotes = detectNotes;
    }

    public void detectChords(boolean detectChords) {
        AudioAnalyzer.detectChords = detectChords;
    }

    public AudioInput getAudioInput() {
        return audioInput;
    }

    public void setAudioInput(AudioInput audioInput) {
        this.audioInput = audioInput;
    }

    /**
     * Takes effect at the next loop check in analyze or scanForNextAttack. analyze clears the flag
     * when it starts, so a stop only ends the call in progress.
     */
    public void stop() {
        this.stop = true;
    }

    /**
     * Extreme mode makes analyze use the fixed-step scan, whatever SCAN_FOR_ATTACK is set to.
     */
    public void enableExtremeMode() {
        this.extremeMode = true;
    }

    public void disableExtremeMode() {
        this.extremeMode = false;
    }

    /**
     * Levels 1 to 4 set the matching DetectionLevel, and any other value leaves the level
     * unchanged. configure runs either way, so the fields reflect the current Settings.
     */
    public void setDetectionLevel(int level) {
        switch(level) {
            case 1:
                Settings.setDetectionLevel(DetectionLevel.Level1);
                break;
            case 2:
                Settings.setDetectionLevel(DetectionLevel.Level2);
                break;
            case 3:
                Settings.setDetectionLevel(DetectionLevel.Level3);
                break;
            case 4:
                Settings.setDetectionLevel(DetectionLevel.Level4);
                break;
        }
        this.configure();
    }

    public DetectionLevel getDetectionLevel() {
        return Settings.getDetectionLevel();
    }
}
