package app.common.text.helper;

import android.util.Log;

/**
 * String and log helpers of JsViewRuntimeBridge: builds the script lines it evaluates and logs a
 * message with its value.
 */
public class ErrorLogger {

    public static String buildScript(StringBuilder sb, String function, String args) {
        // Appends to the given builder, so the builder keeps the function and args after the call.
        return sb.append(function).append(args).toString();
    }

    public static StringBuilder start(String text) {
        return new StringBuilder(text);
    }

    public static void record(String message, String value, String tag) {
        Log.d(tag, message + value);
    }
}
