package fm.mystage.note_recognition.util;

/**
 * Utility stuff
 */
public class Util {
}
