package shared.base.app.log;

import android.util.Log;

/**
 * Logs a message with its value under the caller's tag (jContentShellJBridge).
 */
public class ErrorLogger {

    public static void log(String message, String value, String tag) {
        // Logs at debug level; message and value join with no separator.
        Log.d(tag, message + value);
    }
}
