/*
 * Static wrappers that hand debug and error messages, with their exception, straight to
 * android.util.Log.
 */
package fm.mystage.note_recognition.util;

import android.util.Log;

/**
 * Logging through android.util.Log.
 */
public class Logger {

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
