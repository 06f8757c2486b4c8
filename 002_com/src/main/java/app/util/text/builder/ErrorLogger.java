package app.util.text.builder;

import android.util.Log;

public class ErrorLogger {

    public static StringBuilder startBuilder(String text) {
        return new StringBuilder().append(text);
    }

    /**
     * Appends to the caller's builder itself, then logs the whole text as an error.
     */
    public static void appendAndLog(StringBuilder builder, String value, String tag) {
        Log.e(tag, builder.append(value).toString());
    }
}
