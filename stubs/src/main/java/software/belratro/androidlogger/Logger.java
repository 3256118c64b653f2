package software.belratro.androidlogger;

import android.util.Log;

/**
 * Stand-in for the author's separate androidlogger library, which can't be had here: only the
 * members perpetuumlist calls, each writing through {@link Log} at the matching level.
 */
public class Logger {
    private static final String TAG = "Logger";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void warning(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
