package common.util.log.helper;

import android.util.Log;

public class ErrorLogger {
    /**
     * Logs message followed by value as an error under tag.
     */
    public static void log(String message, String value, String tag) {
        // No separator is added, so message must end with its own.
        Log.e(tag, message + value);
    }

    public static String concat(String first, String second) {
        return first + second;
    }
}
