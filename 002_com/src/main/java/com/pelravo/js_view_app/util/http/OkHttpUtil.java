/*
 * Static helpers that send HTTP GET and POST requests through OkHttp, either blocking or queued,
 * and turn response bodies into strings, optionally inflating gzip. Every request goes through
 * buildCall, which takes its client from buildOkHttpClient. That client is either a lazily created
 * shared one or, when custom timeouts are given, a per-call client that reuses the shared
 * connection pool. Synchronous calls return the Response or a string, while asynchronous ones
 * enqueue a Callback. The string, JSON and form variants pass the caller's ReqCallBack to a
 * MainThreadCallBack built with the main-looper handler, and downloads use a DownLoadFileCallBack
 * built the same way. Failures while building a call surface as an IOException, or reach the
 * callback's onFailure with a null Call.
 */
package com.pelravo.js_view_app.util.http;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.common.http.callback.main.MainThreadCallBack;

import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

public class OkHttpUtil {

    /**
     * Handler bound to the main looper, created when the class first loads; it is given to every
     * MainThreadCallBack and DownLoadFileCallBack created here.
     */
    public static Handler _MainThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * Sentinel for "not set": any non-positive timeout counts as unset, and passing it for both
     * timeouts selects the shared default client in buildOkHttpClient.
     */
    public static final long DEFAULT_TIMEOUT = -1L;
    /**
     * Filled lazily by buildOkHttpClient under the class lock, and its connection pool is shared
     * by every per-call client; being public, a client assigned here before the first build is
     * used as is.
     */
    public static OkHttpClient sDefaultClient = null;

    /**
     * Reads the whole body into memory. With isGzip the raw bytes must be gzip data; they are
     * inflated here and always decoded as UTF-8. Otherwise ResponseBody.string() decodes using the
     * content type's charset, falling back to UTF-8.
     */
    public static String bodyToString(@NonNull ResponseBody body,
                                      boolean isGzip) throws IOException {
        if (isGzip) {
            InputStream inputStream = null;
            ByteArrayOutputStream outputStream = null;
            try {
                inputStream = new GZIPInputStream(body.source().inputStream());
                outputStream = new ByteArrayOutputStream();
                // Copies in 1 KB chunks until read returns -1 at the end of the stream.
                byte[] buffer = new byte[1024];
                int len = 0;
                while ((len = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, len);
                }
                outputStream.flush();
                outputStream.close();
                inputStream.close();
                return new String(outputStream.toByteArray(), "UTF-8");
            } catch (IOException e) {
                e.printStackTrace();
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                throw e;
            }
        } else {
            return body.string();
        }
    }

    /**
     * Synchronized so that concurrent first calls create only one shared client. Example: (-1, -1)
     * returns the shared client; (0, 30000) builds a new client with the 5000 ms connect timeout
     * and a 30000 ms read timeout; (8000, -1) gives an 8000 ms connect timeout and OkHttp's
     * default read timeout.
     */
    public static synchronized OkHttpClient buildOkHttpClient(long connectionTimeoutMS,
                                                              long readTimeoutMS) {
        if (sDefaultClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .connectTimeout(5000, TimeUnit.MILLISECONDS);

            sDefaultClient = builder.build();
        }

        // The shared instance is returned only when both timeouts are unset; one positive value is
        // enough to build a separate client.
        if (connectionTimeoutMS <= 0 && readTimeoutMS <= 0) {
            return sDefaultClient;
        }

        // Starts again from the same 5000 ms connect default, so an unset connect timeout matches
        // the shared client.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(5000, TimeUnit.MILLISECONDS);

        if (connectionTimeoutMS > 0) {
            builder.connectTimeout(connectionTimeoutMS, TimeUnit.MILLISECONDS);
        }
        if (readTimeoutMS > 0) {
            builder.readTimeout(readTimeoutMS, TimeUnit.MILLISECONDS);
        }
        // Sharing the default client's pool lets per-call clients reuse its idle connections
        // instead of opening their own.
        return builder.connectionPool(sDefaultClient.connectionPool()).build();
    }

    public static Response doGetSync(@NonNull String url) throws IOException {
        return doGetSync(url, null, DEFAULT_TIMEOUT, DEFAULT_TIMEOUT);
    }

    public static void doGetAsync(@NonNull String url,
                                  @NonNull Callback callBack,
                                  long connectionTimeoutMS,
                                  long readTimeoutMS) {
        doGetAsync(url, null, connectionTimeoutMS, readTimeoutMS, callBack);
    }

    /**
     * A non-null body makes the request a POST; otherwise it stays a GET. Any exception while
     * building, such as a malformed URL or a null header name or value rejected by Headers.of, is
     * rethrown wrapped in an IOException. Nothing is sent here.
     */
    public static Call buildCall(@NonNull String url,
                                 @Nullable Map<String, String> header,
                                 @Nullable RequestBody body,
                                 long connectTimeoutMS,
                                 long readTimeoutMS) throws IOException {
        try {
            OkHttpClient client = buildOkHttpClient(connectTimeoutMS, readTimeoutMS);
            Request.Builder requestBuilder = new Request.Builder()
                    .url(url);
            if (header != null) {
                // Replaces the builder's whole header set with the map's entries.
                Headers headers_bulid = Headers.of(header);
                requestBuilder.headers(headers_bulid);
            }

            if (body != null) {
                requestBuilder.post(body);
            }

            Request request = requestBuilder.build();
            Call call = client.newCall(request);
            return call;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Blocks the calling thread until the response arrives, so on Android it must not run on the
     * main thread.
     */
    public static Response doGetSync(@NonNull String url,
                                     @Nullable Map<String, String> header,
                                     long connectTimeoutMS,
                                     long readTimeoutMS) throws IOException {
        Call call = buildCall(url, header, null, connectTimeoutMS, readTimeoutMS);
        return call.execute();
    }

    public static void doGetAsync(@NonNull String url,
                                  @Nullable Map<String, String> header,
                                  long connectTimeoutMS,
                                  long readTimeoutMS,
                                  @NonNull Callback callBack) {
        try {
            buildCall(url, header, null, connectTimeoutMS, readTimeoutMS).enqueue(callBack);
        } catch (IOException e) {
            callBack.onFailure(null, e);
        }
    }

    public static void doPostAsync(@NonNull String url,
                                   @Nullable Map<String, String> header,
                                   @NonNull RequestBody body,
                                   long connectTimeoutMS,
                                   long readTimeoutMS,
                                   @NonNull Callback callBack) {

        try {
            buildCall(url, header, body, connectTimeoutMS, readTimeoutMS).enqueue(callBack);
        } catch (IOException e) {
            callBack.onFailure(null, e);
        }
    }

    /**
     * Returns the same callback object that was enqueued for the response, so the caller keeps a
     * handle on this download.
     */
    public static DownLoadFileCallBack downloadFile(@NonNull String url,
                                                    @Nullable Map<String, String> header,
                                                    @NonNull File file,
                                                    long connectTimeoutMS,
                                                    long readTimeoutMS,
                                                    @NonNull ReqProgressCallBack<File> reqProgressCallBack) {
        DownLoadFileCallBack downLoadFileCallBack = new DownLoadFileCallBack(_MainThreadHandler, file, reqProgressCallBack);
        doGetAsync(url, header, connectTimeoutMS, readTimeoutMS, downLoadFileCallBack);
        return downLoadFileCallBack;
    }

    // -------------------- getString --------------------//
    @Nullable
    public static String getString(@NonNull String url) throws IOException {
        return getString(url, null, false, DEFAULT_TIMEOUT, DEFAULT_TIMEOUT);
    }

    @Nullable
    public static String getString(@NonNull String url, boolean isGzip) throws IOException {
        return getString(url, null, isGzip, DEFAULT_TIMEOUT, DEFAULT_TIMEOUT);
    }

    @Nullable
    public static String getString(@NonNull String url,
                                   @Nullable Map<String, String> header,
                                   long connectTimeoutMS,
                                   long readTimeoutMS) throws IOException {
        return getString(url, header, false, connectTimeoutMS, readTimeoutMS);
    }

    /**
     * A non-2xx status throws an IOException carrying the code, and a successful response without
     * a body yields null. Example: a 404 throws "response code:404".
     */
    @Nullable
    public static String getString(@NonNull String url,
                                   @Nullable Map<String, String> header,
                                   boolean isGzip,
                                   long connectTimeoutMS,
                                   long readTimeoutMS) throws IOException {
        String result = null;
        Response response = doGetSync(url, header, connectTimeoutMS, readTimeoutMS);
        // isSuccessful is true only for codes 200 through 299.
        if (response.isSuccessful()) {
            ResponseBody responseBody = response.body();
            if (responseBody != null) {
                result = bodyToString(responseBody, isGzip);
            }
        } else {
            throw new IOException("response code:" + response.code());
        }
        return result;
    }

    public static void getString(@NonNull String url,
                                 @Nullable Map<String, String> header,
                                 long connectTimeoutMS,
                                 long readTimeoutMS,
                                 @NonNull ReqCallBack<String> reqCallBack) {
        getString(url, header, false, connectTimeoutMS, readTimeoutMS, reqCallBack);
    }

    public static void getString(@NonNull String url,
                                 long connectTimeoutMS,
                                 long readTimeoutMS,
                                 @NonNull ReqCallBack<String> reqCallBack) {
        getString(url, null, false, connectTimeoutMS, readTimeoutMS, reqCallBack);
    }

    public static void getString(@NonNull String url,
                                 @NonNull ReqCallBack<String> reqCallBack) {
        getString(url, null, false, DEFAULT_TIMEOUT, DEFAULT_TIMEOUT, reqCallBack);
    }

    public static void getString(@NonNull String url,
                                 boolean isGzip,
                                 @NonNull ReqCallBack<String> reqCallBack) {
        getString(url, null, isGzip, DEFAULT_TIMEOUT, DEFAULT_TIMEOUT, reqCallBack);
    }

    public static void getString(@NonNull String url,
                                 @Nullable Map<String, String> header,
                                 boolean isGzip,
                                 long connectTimeoutMS,
                                 long readTimeoutMS,
                                 @NonNull ReqCallBack<String> reqCallBack) {

        // The caller's callback and gzip flag go into a MainThreadCallBack together with the
        // main-looper handler; that wrapper is what OkHttp invokes.
        doGetAsync(url, header, connectTimeoutMS, readTimeoutMS, new MainThreadCallBack(_MainThreadHandler, isGzip, reqCallBack));
    }
    // -------------------- postString --------------------//

    public static void postString(@NonNull String url,
                                  @NonNull String content,
                                  @NonNull ReqCallBack<String> reqCallBack) {
        postString(url, null, content, false, reqCallBack);
    }

    /**
     * Sends the content as a JSON body labelled UTF-8, always with the default timeouts.
     */
    public static void postString(@NonNull String url,
                                  @Nullable Map<String, String> header,
                                  @NonNull String content,
                                  boolean isGzip,
                                  @NonNull ReqCallBack<String> reqCallBack) {
        doPostAsync(url, header,
                RequestBody.create(MediaType.parse("application/json; charset=utf-8"), content),
                DEFAULT_TIMEOUT, DEFAULT_TIMEOUT,
                new MainThreadCallBack(_MainThreadHandler, isGzip, reqCallBack));
    }

    // -------------------- postForm --------------------//
    public static void postForm(@NonNull String url,
                                @NonNull Map<String, String> map,
                                @NonNull ReqCallBack<String> reqCallBack) {
        postForm(url, null, map, false, reqCallBack);
    }

    /**
     * Builds a form body with each key and value URL-encoded, in the map's iteration order, then
     * posts it with the default timeouts. Example: {q: "a b", n: null} gives "q=a+b&n=null&";
     * every pair ends with '&', including the last.
     */
    public static void postForm(@NonNull String url,
                                @Nullable Map<String, String> header,
                                @NonNull Map<String, String> map,
                                boolean isGzip,
                                @NonNull ReqCallBack<String> reqCallBack) {
        Set<String> keys = map.keySet();
        StringBuilder str = new StringBuilder();
        for (String key : keys) {
            str.append(encodeFormPart(key)).append("=").append(encodeFormPart(map.get(key))).append("&");
        }
        doPostAsync(url, header,
                RequestBody.create(MediaType.parse("application/x-www-form-urlencoded; charset=utf-8"), str.toString()),
                DEFAULT_TIMEOUT, DEFAULT_TIMEOUT,
                new MainThreadCallBack(_MainThreadHandler, isGzip, reqCallBack));
    }

    /**
     * String.valueOf turns null into the text "null" before encoding. UTF-8 is required on every
     * Java platform, so the catch only converts the checked exception.
     */
    private static String encodeFormPart(@Nullable String s) {
        try {
            return URLEncoder.encode(String.valueOf(s), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // -------------------- downLoadFile --------------------//
    public static DownLoadFileCallBack downloadFile(@NonNull String url,
                                                    @NonNull File dstFile,
                                                    @NonNull ReqProgressCallBack<File> reqProgressCallBack) {

        // Uses no headers and the default timeouts.
        return downloadFile(url, null, dstFile, DEFAULT_TIMEOUT, DEFAULT_TIMEOUT, reqProgressCallBack);
    }


    /**
     * Unlike the File overload, this returns nothing, so the caller gets no handle on the download
     * callback.
     */
    public static void downloadFile(@NonNull String url,
                                    @NonNull String saveFileDirName,
                                    @NonNull String saveFileName,
                                    @NonNull ReqProgressCallBack<File> reqProgressCallBack) {

        downLoadFile(url, null, saveFileDirName, saveFileName, DEFAULT_TIMEOUT, DEFAULT_TIMEOUT, reqProgressCallBack);
    }

    public static void downLoadFile(String url,
                                    @Nullable Map<String, String> header,
                                    String saveFileDirName,
                                    String saveFileName,
                                    long connectTimeoutMS,
                                    long readTimeoutMS,
                                    ReqProgressCallBack<File> reqProgressCallBack) {

        // The target is the file name resolved inside the directory path; nothing here creates the
        // directory.
        File file = new File(saveFileDirName, saveFileName);
        downloadFile(url, header, file, connectTimeoutMS, readTimeoutMS, reqProgressCallBack);
    }
}
