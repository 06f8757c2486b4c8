/*
 * Builds one tracking request by appending URL-encoded key/value pairs to the query string of a
 * collector URL chosen by log id, then sends it as a GET on a new background thread. Each builder
 * starts with a __topic__ parameter holding the current day, so callers only add their own fields
 * and then call send once.
 */
package com.solvetra.data_collector_http;

import android.util.Log;

import com.solvetra.data_collector_common.LogBuilderBase;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LogBuilder extends LogBuilderBase {
    public static final String TAG = "LogBuilder";

    /**
     * Maps a log id to its base URL; each URL already has a query string, which is why put always
     * appends with a leading "&".
     */
    public static final Map<Integer, String> URL_MAP;

    static {
         URL_MAP = new HashMap<Integer, String>() {{
            put(LogBuilderBase.COMMON, "https://collector.example/logstores/ott_event/track?APIVersion=0.6.0");
            put(LogBuilderBase.H5CENTER, "https://collector.example/logstores/h5app/track?APIVersion=0.6.0");
        }};
    }

    public String mBaseUrl;


    /**
     * Returns a fresh builder per call, or null for any id not in URL_MAP, so callers must
     * null-check.
     */
    public static LogBuilder getBuilder(int id) {
        if (URL_MAP.containsKey(id)) {
            return new LogBuilder(URL_MAP.get(id));
        }
        return null;
    }

    @Override
    public void put(String k, String v) {
        // Null or empty values add no parameter at all, rather than an empty "k=".
        if (v == null || v.isEmpty()) {
            return;
        }
        try {
            v = URLEncoder.encode(v, "utf-8");
        }catch (Exception e) {
            Log.e(TAG, "urlencode error", e);
        }
        mBaseUrl += "&" + k + "=" + v;
    }

    public LogBuilder(String url) {
        mBaseUrl = url;
        putBaseInfo();
    }

    private void putBaseInfo() {
        // Formats like 2024-05-07 from the device clock, so the topic changes at local midnight.
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        Date date = new Date();
        String topic = sf.format(date);
        put("__topic__", topic);
    }

    @Override
    public void send() {
        // Reads mBaseUrl on the new thread, so puts made after send may or may not be in the
        // request.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    Log.d(TAG, "send http log: " + mBaseUrl);
                    URL url = new URL(mBaseUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(5 * 1000);
                    conn.setReadTimeout(1 * 1000);
                    // Asking for the response code is what sends the request; the code and body
                    // are ignored, and failures are only logged.
                    conn.getResponseCode();
                } catch (Exception e) {
                    Log.e(TAG, "Failed to send error log.", e);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }).start();
    }

}
