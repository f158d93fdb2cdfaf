package fm.mystage.mytranscription.config;

/**
 * Selects which set of properties files a setting is read from; DEFAULT is the fallback
 */
public enum Instances {
    /**
     * Lowercased names are part of the file names, so renaming changes lookups.
     */
    DEFAULT,
    CHORD_DETECTION,
    NOTE_DETECTION,

}
