package lib.common.util.log;

import android.util.Log;

public class ErrorLogger {

    public static StringBuilder newBuilder(String text) {
        return new StringBuilder().append(text);
    }

    public static String join(StringBuilder builder, String separator, String text) {
        return builder.append(separator).append(text).toString();
    }

    public static String withSuffix(String text, String suffix) {
        return text + suffix;
    }

    public static void log(String msg, Exception e, String tag) {
        // Logs at error level with only the exception's toString, no stack trace.
        Log.e(tag, msg + e);
    }

    public static void log(String msg, String value, String tag) {
        Log.d(tag, msg + value);
    }

    /**
     * The builder itself is extended, so reusing it carries value into later messages.
     */
    public static void log(StringBuilder builder, String value, String tag) {
        Log.d(tag, builder.append(value).toString());
    }
}
