package fm.mystage.note_recognition.util;

/**
 * Constants
 */
public class Constants {

    /**
     * The AUTOMATIC_TEST const defines if the application is in
     * automatic test mode.
     */
    public static final boolean AUTOMATIC_TEST = false;
    /**
     * The DEBUG value defines if the application is in
     * debug mode.
     */
    public static final boolean DEBUG = false;
    /**
     * The TRIAL_VERSION value defines if the application runs
     * in trial mode.
     */
    public static final boolean TRIAL_VERSION = false;
}
