package base.common.util.log;

import android.util.Log;

public class ErrorLogger {

    /**
     * Logs only the exception's toString, with no stack trace. logError passes the exception so
     * its trace is logged.
     */
    public static void log(String msg, Exception e, String tag) {
        Log.e(tag, msg + e);
    }

    public static void logError(String msg, Exception e, String tag) {
        Log.e(tag, msg, e);
    }
}
