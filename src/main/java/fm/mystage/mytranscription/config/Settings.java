/*
 * Loads mode and tuning settings once, during class initialization, from classpath properties
 * files into a map keyed by instance and detection level, and serves typed lookups from it. Every
 * lookup uses one global detection level set through setDetectionLevel. A lookup falls back from
 * the requested instance to DEFAULT at that level. The active Mode is resolved lazily from the
 * MODE key on the first is or dev call and then kept. The key names passed to the getters are the
 * string constants at the end of the class, some grouped by prefix in nested interfaces.
 */
package fm.mystage.mytranscription.config;

import fm.mystage.mytranscription.data.DetectionLevel;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The settings are in properties files on the classpath, one per detection level and instance:
 * "fm/mystage/mytranscription/config/settings/level&lt;level&gt;_&lt;instance&gt;.properties".
 *
 * A property that is not set for the requested instance at the current detection level is resolved
 * from the DEFAULT instance of that level.
 */
public class Settings {
    /**
     * Stays null until is or dev first runs initMode; after that it is never re-read, so a later
     * setDetectionLevel does not change the mode. Because the field is public, code may also
     * assign it directly, which skips initMode.
     */
    public static Mode ACTIVE_MODE;
    /**
     * The outer key is the instance and the inner key the level. A combination whose file failed
     * to load has no inner entry, and an instance with no loaded file at all has no outer entry.
     */
    private static Map<Instances, Map<DetectionLevel, Properties>> properties = new HashMap();
    /**
     * Shared by every lookup of every caller; starts at Level1.
     */
    private static DetectionLevel detectionLevel = DetectionLevel.Level1;

    static {
        // Running the constructor here loads all files during class initialization. It has to stay
        // below the field initializers above, because static initializers run in textual order and
        // the constructor writes into the properties map.
        new Settings();
    }

    /**
     * Compares by identity against the lazily resolved mode; if MODE matched no enum name the mode
     * is RELEASE, so is(Mode.RELEASE) is then true.
     */
    public static boolean is(Mode mode) {
        if (Settings.ACTIVE_MODE == null) {
            initMode();
        }
        return Settings.ACTIVE_MODE == mode;
    }

    /**
     * True for every mode other than RELEASE, including DEBUG and WRITE_FFT_DATA.
     */
    public static boolean dev() {
        if (Settings.ACTIVE_MODE == null) {
            initMode();
        }
        return !(Settings.ACTIVE_MODE.equals(Mode.RELEASE));
    }

    /**
     * Always true, regardless of the mode or any property.
     */
    public static boolean sysout() {
        return true;
    }

    /**
     * Reads MODE from the DEFAULT instance at whatever detection level is current at that moment.
     * Matching is by exact, case-sensitive enum name, so a lowercase value or a missing key (null)
     * matches nothing and ends in RELEASE.
     */
    private static void initMode() {
        String modeString = getProperty(Settings.MODE);
        for (Mode mode : Mode.values()) {
            if (mode.name().equals(modeString)) {
                ACTIVE_MODE = mode;
            }
        }
        if (ACTIVE_MODE == null) {
            ACTIVE_MODE = Mode.RELEASE; // release is default
        }
        System.out.println("ACTIVE MODE: " + ACTIVE_MODE);
    }


    /**
     * Tries one file per instance and level; for NOTE_DETECTION at a level whose getLevel() yields
     * 1 the name ends in "level1_note_detection.properties". A missing resource makes
     * getResourceAsStream return null, so load throws; the catch prints a warning and leaves that
     * combination out of the map.
     */
    private Settings() {
        InputStream in;
        String fileName;
        // read properties from files for each detection level and instance
        for (Instances instance : Instances.values()) {
            for (DetectionLevel detectionLevel : DetectionLevel.values()) {
                Properties prop = new Properties();
                fileName = "fm/mystage/mytranscription/config/settings/level" + detectionLevel.getLevel() + "_" + instance.name().toLowerCase() + ".properties";
                in = getClass().getClassLoader().getResourceAsStream(fileName);
                try {
                    prop.load(in);
                    in.close();
                    if (!properties.containsKey(instance)) {
                        properties.put(instance, new HashMap());
                    }
                    properties.get(instance).put(detectionLevel, prop);
                } catch (Exception e) {
                    System.out.println("Warning: properties file " + fileName + " not found, using default one");
                }
            }
        }
    }

    /**
     * Switches lookups for all callers at once; nothing is reloaded, since every level was loaded
     * up front.
     */
    public static void setDetectionLevel(DetectionLevel newLevel) {
        detectionLevel = newLevel;
    }

    /**
     * Uses the instance's value only when its file for the current level exists and contains the
     * key; otherwise it reads the DEFAULT file for that level. Example: NOTE_DETECTION lacking
     * BINS at the current level returns DEFAULT's BINS. If DEFAULT also lacks the key the result
     * is null; if DEFAULT has no file for the level the lookup throws, the catch prints the key,
     * and an empty string is returned.
     */
    public static String getProperty(Instances instance, String key) {
        try {
            if (properties.containsKey(instance) && properties.get(instance).containsKey(detectionLevel) && properties.get(instance).get(detectionLevel).containsKey(key)) {
                return properties.get(instance).get(detectionLevel).getProperty(key);
            } return properties.get(Instances.DEFAULT).get(detectionLevel).getProperty(key);
        } catch (Exception e) {
            System.out.println(key + " nicht gefunden");
            return "";
        }
    }

    /**
     * Boolean's String constructor yields true only for "true" ignoring case, so null, an empty
     * string or any other text gives false.
     */
    public static boolean getBoolean(Instances instance, String key) {
        return new Boolean(getProperty(instance, key));
    }

    /**
     * The numeric getters parse the raw string and unbox the result; a null or empty value throws
     * instead of producing zero.
     */
    public static float getFloat(Instances instance, String key) {
        return new Float(getProperty(instance, key));
    }

    public static double getDouble(Instances instance, String key) {
        return new Double(getProperty(instance, key));
    }

    public static int getInt(Instances instance, String key) {
        return new Integer(getProperty(instance, key));
    }

    /**
     * These overloads read the DEFAULT instance, so the instance check and the fallback both land
     * on the same DEFAULT file.
     */
    public static String getProperty(String key) {
        return getProperty(Instances.DEFAULT, key);
    }

    public static boolean getBoolean(String key) {
        return getBoolean(Instances.DEFAULT, key);
    }

    public static float getFloat(String key) {
        return getFloat(Instances.DEFAULT, key);
    }

    public static double getDouble(String key) {
        return getDouble(Instances.DEFAULT, key);
    }

    public static int getInt(String key) {
        return getInt(Instances.DEFAULT, key);
    }

    public static DetectionLevel getDetectionLevel() {
        return detectionLevel;
    }

    ///////////////////////////////////////////////
    //////// Keys
    ///////////////////////////////////////////////

    // main

    public static final String MODE = "MODE";
    /**
     * Top-level keys are stored in the files under their own name, without a group prefix.
     */
    public static final String OVERTONE_LEVELS = "OVERTONE_LEVELS";
    public static final String BINS = "BINS";
    public static final String LOOK_AT_FRAME = "LOOK_AT_FRAME";
    public static final String LOWER_FREQ_LIMIT = "LOWER_FREQ_LIMIT";
    public static final String UPPER_FREQ_LIMIT = "UPPER_FREQ_LIMIT";
    public static final String RECORD = "RECORD";
    public static final String TARGET_BINS = "TARGET_BINS";
    public static final String NOISE_MAGNITUDE_FILTER_FACTOR = "NOISE_MAGNITUDE_FILTER_FACTOR";
    public static final String NOISE_MAGNITUDE_FILTER = "NOISE_MAGNITUDE_FILTER";
    public static final String MULTIFIED_FREQUENCY_LEVEL_FACTOR = "MULTIFIED_FREQUENCY_LEVEL_FACTOR";
    public static final String WAV_FILE = "WAV_FILE";
    public static final String AUDIO_DATA_OUTPUT_FILE = "AUDIO_DATA_OUTPUT_FILE";
    public static final String SYSOUT_ORIGIN_RESULTS = "SYSOUT_ORIGIN_RESULTS";

    // scan for attack
    public static final String SCAN_FOR_ATTACK = "SCAN_FOR_ATTACK";
    public static final String SCAN_FOR_ATTACK_FRAME_SIZE = "SCAN_FOR_ATTACK_FRAME_SIZE";
    public static final String SCAN_FOR_ATTACK_FRAME_SIZE_STEPS = "SCAN_FOR_ATTACK_FRAME_SIZE_STEPS";
    public static final String SCAN_FOR_ATTACK_FRAME_SUM_DIFFERENCE_FACTOR = "SCAN_FOR_ATTACK_FRAME_SUM_DIFFERENCE_FACTOR";
    public static final String SCAN_FOR_ATTACK_THREAD_POOL_SIZE = "SCAN_FOR_ATTACK_THREAD_POOL_SIZE";
    public static final String SCAN_FOR_ATTACK_FRAMES_AFTER_ATTACK = "SCAN_FOR_ATTACK_FRAMES_AFTER_ATTACK";
    public static final String SCAN_FOR_ATTACK_SUSTAIN_OFFSET = "SCAN_FOR_ATTACK_SUSTAIN_OFFSET";
    public static final String SCAN_FOR_ATTACK_DOWNSAMPLE_FACTOR = "SCAN_FOR_ATTACK_DOWNSAMPLE_FACTOR";
    public static final String SCAN_FOR_ATTACK_BY_AMPLITUDE_FRAME_SIZE = "SCAN_FOR_ATTACK_BY_AMPLITUDE_FRAME_SIZE";
    public static final String SCAN_FOR_ATTACK_BY_AMPLITUDE_FRAME_SIZE_STEPS = "SCAN_FOR_ATTACK_BY_AMPLITUDE_FRAME_SIZE_STEPS";
    public static final String SCAN_FOR_ATTACK_BY_AMPLITUDE_FRAME_SUM_DIFFERENCE_FACTOR = "SCAN_FOR_ATTACK_BY_AMPLITUDE_FRAME_SUM_DIFFERENCE_FACTOR";
    public static final String SCAN_FOR_ATTACK_BY_AMPLITUDE_SUSTAIN_OFFSET = "SCAN_FOR_ATTACK_BY_AMPLITUDE_SUSTAIN_OFFSET";
    public static final String SCAN_FOR_ATTACK_BY_AMPLITUDE_FRAMES_AFTER_ATTACK = "SCAN_FOR_ATTACK_BY_AMPLITUDE_FRAMES_AFTER_ATTACK";
    public static final String SCAN_FOR_ATTACK_BY_AMPLITUDE_CHECK_SCAN_PARTS_AFTER_MATCH = "SCAN_FOR_ATTACK_BY_AMPLITUDE_CHECK_SCAN_PARTS_AFTER_MATCH";

    /**
     * Unlike the groups below, these key values carry no prefix, so the files must use
     * "BOOST_OVERTONES", "BOOST_EQUAL_NOTE" and "MIN_PERCENTAGE" as written.
     */
    public static interface BOOST_OVERTONES {
        public static final String BOOST_OVERTONES = "BOOST_OVERTONES";
        public static final String BOOST_EQUAL_NOTE = "BOOST_EQUAL_NOTE";
        public static final String MIN_PERCENTAGE = "MIN_PERCENTAGE";
    }

    /**
     * Key values in this group and the next ones start with the group name and a dot, e.g.
     * "FFT.FREQUENCY_TOLERANCE". This keeps the FREQUENCY_TOLERANCE keys of FFT, AUTOCORRELATION
     * and CEPSTRUM distinct within one properties file.
     */
    public static interface FFT {
        public static final String MAX_MAGNITUDE_VALUE_FACTOR = "FFT.MAX_MAGNITUDE_VALUE_FACTOR";
        public static final String MAX_MAGNITUDE_VALUE_FILTER_FACTOR = "FFT.MAX_MAGNITUDE_VALUE_FILTER_FACTOR";
        public static final String MAX_MATCH_RESULTS = "FFT.MAX_MATCH_RESULTS";
        public static final String MIN_FREQUENCY_LEVEL_FACTOR = "FFT.MIN_FREQUENCY_LEVEL_FACTOR";
        public static final String FREQUENCY_LEVEL_DESCENDING_FACTOR = "FFT.FREQUENCY_LEVEL_DESCENDING_FACTOR";
        public static final String FREQUENCY_TOLERANCE = "FFT.FREQUENCY_TOLERANCE";
        public static final String FREQUENCY_LEVEL_DESCENDING_VALUE = "FFT.FREQUENCY_LEVEL_DESCENDING_VALUE";
        public static final String MATCH_RESULTS_FACTOR = "FFT.MATCH_RESULTS_FACTOR";
        public static final String MAX_MAGNITUD_REQUIRED_OVERTONE_MATCHES = "FFT.MAX_MAGNITUD_REQUIRED_OVERTONE_MATCHES";
    }

    public static interface AUTOCORRELATION {
        public static final String FREQUENCY_TOLERANCE = "AUTOCORRELATION.FREQUENCY_TOLERANCE";
        public static final String MATCH_RESULTS_FACTOR = "AUTOCORRELATION.MATCH_RESULTS_FACTOR";
    }

    public static interface AUDIO_ANALYZER {
        public static final String HIGH_MATCHING_NOTE_PERCENTAGE = "AUDIO_ANALYZER.HIGH_MATCHING_NOTE_PERCENTAGE";
        public static final String REQUIRED_ANALYZE_SCORE = "AUDIO_ANALYZER.REQUIRED_ANALYZE_SCORE";
        public static final String REQUIRED_NOTE_PERCENTAGE = "AUDIO_ANALYZER.REQUIRED_NOTE_PERCENTAGE";
        public static final String REQUIRED_CHORD_PERCENTAGE = "AUDIO_ANALYZER.REQUIRED_CHORD_PERCENTAGE";
        public static final String SUSTAINING_NOTE_FRAME_SIZE = "AUDIO_ANALYZER.SUSTAINING_NOTE_FRAME_SIZE";
        public static final String ADD_LOWER_FRQUENCY_LEVEL_TO_PREV_NOTES = "AUDIO_ANALYZER.ADD_LOWER_FRQUENCY_LEVEL_TO_PREV_NOTES";
        public static final String LOWER_FRQUENCY_LEVEL_PERCENTAGE = "AUDIO_ANALYZER.LOWER_FRQUENCY_LEVEL_PERCENTAGE";
        public static final String FILTER_LOWER_EQUAL_NOTE_MATCHES = "AUDIO_ANALYZER.FILTER_LOWER_EQUAL_NOTE_MATCHES";
    }

    public static interface CEPSTRUM {
        public static final String FREQUENCY_LEVEL_DESCENDING_VALUE = "CEPSTRUM.FREQUENCY_LEVEL_DESCENDING_VALUE";
        public static final String MATCH_RESULTS = "CEPSTRUM.MATCH_RESULTS";
        public static final String FREQUENCY_LEVEL_DESCENDING_FACTOR = "CEPSTRUM.FREQUENCY_LEVEL_DESCENDING_FACTOR";
        public static final String FREQUENCY_TOLERANCE = "CEPSTRUM.FREQUENCY_TOLERANCE";
        public static final String MIN_MAGNITUDE_VALUE_FACTOR = "CEPSTRUM.MIN_MAGNITUDE_VALUE_FACTOR";
        public static final String MIN_FREQUENCY_LEVEL_FACTOR = "CEPSTRUM.MIN_FREQUENCY_LEVEL_FACTOR";
        public static final String SIMPLE_MATCHES_MODE = "CEPSTRUM.SIMPLE_MATCHES_MODE";
    }
}
