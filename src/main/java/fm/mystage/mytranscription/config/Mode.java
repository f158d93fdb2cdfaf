package fm.mystage.mytranscription.config;

/**
 * The setting 'MODE' references a mode from this enum
 */
public enum Mode {
    /**
     * Matched against the MODE value by exact, case-sensitive name, spelling included.
     */
    CHORD_RECOGNITON,
    INSTRUMENT_DETECTION,
    DEBUG,
    RELEASE,
    WRITE_FFT_DATA;

}
