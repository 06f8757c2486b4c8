package app.media;

import android.net.Uri;
import android.util.Log;

import com.solvetra.jsi.JSIPlugin;
import com.solvetra.jsi.JSIURLConnection;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class URLClient {

    /**
     * Non-null while a request is outstanding; send refuses new work with -13 until execute or
     * cancel clears it.
     */
    private Task task = null;

    public static class Request {

        public Request() {}

        public String url = null;
        public String method = null;
        /**
         * Text of a JSON object whose keys and string values become request properties; null is
         * treated as {}.
         */
        public String headers = null;
        public byte[] body = null;
        /**
         * Applied to both the connect timeout and the read timeout.
         */
        public int timeout = 0;
        public boolean async = false;
        /**
         * 1 forces the body into data as raw bytes; any other value lets the content type choose
         * between data and text.
         */
        public int binary = 0;

        @Override
        public String toString() {
            return "URLClient$Request<method=" + method +
                    ",url=" + url +
                    ",headers=" + headers +
                    ",body=" + body +
                    ",timeout=" + timeout +
                    ",async=" + async +
                    ">";
        }
    }

    public static class Response {

        public Response() {}

        public int status = 0;
        public String reason = null;
        /**
         * Text of a JSON object with lower-cased header names, keeping only the first value of
         * each header.
         */
        public String headers = null;
        /**
         * A successful read fills either data (raw bytes) or text (decoded), not both.
         */
        public byte[] data = null;
        public String text = null;

        /**
         * Taken from the Content-Type header on HTTP responses; FileTask never sets it.
         */
        public String contentType = null;

        @Override
        public String toString() {
            return "URLClient$Response<status=" + status +
                    ",reason=" + reason +
                    ",headers=" + headers +
                    ",data=" + data +
                    ">";
        }
    }

    /**
     * onResponse receives every finished or rejected request that still has a callback; onComplete
     * is called only by cancel when asked to answer.
     */
    public interface Callback {
        void onComplete();
        void onResponse(Response response);
    }

    private abstract class Task {

        private Callback callback;
        private boolean cancelled = false;

        public Task(Callback cb) {
            callback = cb;
        }

        /**
         * Status 1001 is preset, so a doSync that returns without setting a status, such as an
         * unsupported HTTP method, still reports an error.
         */
        private final void execute(Request request) {
            Response response = new Response();
            response.status = 1001;
            response.reason = Task.class.getSimpleName() + ": Unknown Error";
            try {
                doSync(request, response, 3);
            } catch (MalformedURLException e) {
                Log.e("JSI", "URLClient.HttpTask.doSync(): Failed to start http client.", e);
                response.status = 1003;
                response.reason = e.getMessage();
            } catch (ProtocolException e) {
                Log.e("JSI", "URLClient.HttpTask.doSync(): Failed to start http client.", e);
                response.status = 1005;
                response.reason = e.getMessage();
            } catch (IOException e) {
                Log.e("JSI", "URLClient.HttpTask.doSync(): Failed to start http client.", e);
                response.status = 1002;
                response.reason = e.getMessage();
            } catch (TaskException e) {
                Log.e("JSI", "URLClient.HttpTask.doSync(): Failed to start http client.", e);
                response.status = 1006;
                response.reason = e.getMessage();
            } catch (Exception e) {
                Log.e("JSI", "URLClient.HttpTask.doSync(): Failed to start http client.", e);
                response.status = 1001;
                response.reason = e.getMessage();
            } finally {
                Log.d("JSI", "URLClient.URLTask.doSync() finish. resp=" + response);
            }
            // The client takes the next send once this task has answered.
            synchronized (URLClient.this) {
                // cancel may already have cleared the slot and a new send may have filled it; the
                // identity check keeps this older task from freeing the newer one.
                if (task == this) {
                    task = null;
                }
            }
            // cancel nulls the callback, so a cancelled request delivers no onResponse.
            if (callback != null) {
                callback.onResponse(response);
            }
        }

        /**
         * The last argument is the remaining redirect budget; HttpTask decrements it on each hop.
         */
        protected abstract void doSync(Request request, Response response, int redirect) throws IOException, URISyntaxException, TaskException, JSONException;

        protected class TaskException extends Exception {
        }

        protected void checkCancelled() throws TaskException {
            if (cancelled) {
                throw new TaskException();
            }
        }

        /**
         * A synchronous request runs execute, including the callback, before start returns; an
         * async one returns at once.
         */
        public final void start(final Request request) {
            if (!request.async) {
                execute(request);
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        execute(request);
                    }
                }, Task.class.getSimpleName()).start();
            }
        }
    }

    private class HttpTask extends Task {

        public HttpTask(Callback cb) {
            super(cb);
        }

        private void doRequest(JSIURLConnection conn,
                               Request request,
                               Response response) throws IOException, TaskException, JSONException {
            // Automatic redirects are turned off so a 3xx status reaches doSync, which follows it
            // with its own budget.
            conn.setInstanceFollowRedirects(false);
            conn.setDoInput(true);
            // read request method
            String method = conn.getRequestMethod();
            // POST defaults to an empty body; charset, Content-Type and Content-Length are set
            // only if the caller's headers did not already supply them.
            if (method.equals("POST")) {
                conn.setDoOutput(true);
                if (request.body == null) {
                    request.body = new byte[0];
                }
                if (conn.getRequestProperty("charset") == null) {
                    conn.setRequestProperty("charset", "utf-8");
                }
                if (conn.getRequestProperty("Content-Type") == null) {
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                }
                if (conn.getRequestProperty("Content-Length") == null) {
                    conn.setRequestProperty("Content-Length", String.valueOf(request.body.length));
                }
                // The body is written before the status is read.
                writeBody(conn, request.body, request.body.length);
            }
            else if (method.equals("GET") || method.equals("HEAD")) {
                // do nothing
            }
            else {
                Log.e("JSI", "ERROR: URLClient not supported method: " + method);
                return;
            }
            checkCancelled();
            // set response status
            response.headers = "{}";
            response.status = conn.getResponseCode();
            response.reason = conn.getResponseMessage();
            response.contentType = null;
            // The charset starts as null and is replaced below only by a charset found in a
            // Content-Type header.
            String charset = extractCharset(response.contentType);
            // set response headers
            JSONObject headers = new JSONObject();
            for (Map.Entry<String,List<String>> entry : conn.getHeaderFields().entrySet()) {
                String key = entry.getKey();
                // Entries with a null name are skipped, since key.toLowerCase would throw on them.
                if (key == null) continue;
                String val = entry.getValue().get(0);
                headers.put(key.toLowerCase(), val);
                if (key.equalsIgnoreCase("Content-Type")) {
                    response.contentType = val;
                    String cs = extractCharset(val);
                    if (cs != null) charset = cs;
                }
            }
            response.headers = headers.toString();
            Log.d("JSI", "URLClient.HttpTask.startSync(): statuscode=" + response.status);
            // Every non-2xx status returns here without a body, including 3xx, which doSync then
            // follows.
            if (response.status < 200 || response.status >= 300) {
                Log.e("JSI", "URLClient.HttpTask.startSync() failed, reason=" + response.reason);
                return;
            }
            checkCancelled();
            // set response body
            if (!method.equals("HEAD")) {
                readBody(request, response, conn, charset);
                // A failed or cancelled read leaves both fields null and turns the status into
                // 1002.
                if (response.data == null && response.text == null) {
                    response.status = 1002;
                    response.reason = "Failed to read body.";
                }
            }
            Log.d("JSI", "HttpTask.startSync() headers=" + conn.getHeaderFields());
        }

        /**
         * Returns -1 on failure and 0 on success; the stream is closed either way.
         */
        public int writeBody(JSIURLConnection conn, byte[] body, int size) {
            DataOutputStream outs = null;
            try {
                outs = new DataOutputStream(conn.getOutputStream());
                outs.write(body, 0, size);
                outs.flush();
            } catch (Exception e) {
                Log.e("JSI", "URLClient.post(): Failed to post data.", e);
                return -1;
            } finally {
                if (outs != null) {
                    try {
                        outs.close();
                    } catch (Exception e) {
                    }
                }
            }
            return 0;
        }

        public int readBody(Request request, Response response, JSIURLConnection conn, String charset) {
            try {
                if (request.binary == 1) {
                    return readBytes(conn.getInputStream(), this, response, 0);
                }
                // For example, "image/png" is read as bytes, while "text/html; charset=utf-8" goes
                // to readText.
                if (response.contentType != null && response.contentType.matches(".*(audio|font|image|video)/.*")) {
                    return readBytes(conn.getInputStream(), this, response, 0);
                }
                return readText(conn.getInputStream(), this, response, charset, 0);
            } catch (Exception e) {
                Log.e("JSI", "URLClient.get(): Failed to get data.", e);
                return 0;
            }
        }

        @Override
        protected void doSync(Request request,
                              Response response,
                              int redirects)
                throws IOException, TaskException, JSONException
        {
            Log.d("JSI", "HttpTask.doSync(): ");
            String encodedUrl = Uri.encode(request.url, "-![.:/,%?&=]");
            URL url = new URL(encodedUrl);
            JSIURLConnection conn = null;
            try {
                conn = JSIPlugin.openConnection(url);
                conn.setRequestMethod(request.method);
                // Accept-Encoding is set before the caller's headers so they can override it; the
                // fixed User-Agent below is set after them and so always wins.
                conn.setRequestProperty("Accept-Encoding", "identity");
                JSONObject headers_to_send = new JSONObject(request.headers != null ? request.headers : "{}");
                for (Iterator<String> it = headers_to_send.keys(); it.hasNext(); ) {
                    String key = it.next();
                    conn.setRequestProperty(key, headers_to_send.getString(key));
                }
                conn.setRequestProperty("User-Agent", "Chrome/84.0.4147.105");
                conn.setConnectTimeout(request.timeout);
                conn.setReadTimeout(request.timeout);
                doRequest(conn, request, response);
                // follow redirect
                if (redirects >= 0 && response.status >= 300 && response.status < 400) {
                    JSONObject headers = new JSONObject(response.headers);
                    String redirect_url = null;
                    for (Iterator<String> it = headers.keys(); it.hasNext(); ) {
                        String key = it.next();
                        if (key.equalsIgnoreCase("location")) {
                            redirect_url = headers.getString(key);
                            break;
                        }
                    }
                    Log.d("JSI", "HttpTask.doSync(): url has been redirected, retry redirect_url=" + redirect_url);
                    request.url = redirect_url != null ? new URL(url, redirect_url).toString() : null;
                    // The nested call runs inside this try, so this connection is disconnected
                    // only after every later hop returns.
                    doSync(request, response, redirects - 1);
                    return;
                }
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    }

    private class FileTask extends Task {

        public FileTask(Callback cb) {
            super(cb);
        }

        @Override
        protected void doSync(Request request, Response response, int redirects) throws IOException, URISyntaxException {
            URL url = new URL(request.url);
            File file = new File(url.toURI());
            FileInputStream ins = null;
            try {
                ins = new FileInputStream(file);
                if (request.binary == 1) {
                    // available() serves only as a capacity hint; a return of 0 means a failure or
                    // an empty file, and both become an IOException, reported as 1002.
                    if (readBytes(ins, this, response, ins.available()) == 0) {
                        throw new IOException("read file failed.");
                    }
                }
                else {
                    // Content sniffing uses a second stream so that ins still starts at byte 0 for
                    // the real read.
                    InputStream type_ins = new BufferedInputStream(new FileInputStream(file));
                    String content_type;
                    try {
                        content_type = JSIURLConnection.guessContentType(type_ins);
                    } finally {
                        type_ins.close();
                    }
                    if (content_type != null && content_type.matches(".*(audio|font|image|video)/.*")) {
                        if (readBytes(ins, this, response, ins.available()) == 0) {
                            throw new IOException("read file failed.");
                        }
                    }
                    else {
                        if (readText(ins, this, response, "UTF-8", ins.available()) == 0) {
                            throw new IOException("read file failed.");
                        }
                    }
                }
                response.status = 200;
                response.reason = "OK";
            } catch (FileNotFoundException e) {
                Log.e("JSI", "URLClient.HttpTask.doSync(): Failed to start http client.", e);
                response.status = 404;
                response.reason = "Not Found";
            } finally {
                if (ins != null) {
                    ins.close();
                }
            }
        }
    }

    /**
     * Returns the byte count, or 0 on any failure, with response.data set only on success.
     */
    private int readBytes(InputStream ins, Task task, Response response, int hint_size) {
        ByteArrayOutputStream outs = hint_size > 0 ? new ByteArrayOutputStream(hint_size) : new ByteArrayOutputStream();
        int size = 0;
        try {
            byte[] buf = new byte[1024 * 32];
            int read;
            while ((read = ins.read(buf)) != -1) {
                // A cancellation throws TaskException, which the catch below turns into a 0 return
                // like any read error.
                task.checkCancelled();
                outs.write(buf, 0, read);
                size += read;
            }
            response.data = outs.toByteArray();
        } catch (Exception e) {
            Log.e("JSI", "URLClient.get(): Failed to get data.", e);
            return 0;
        } finally {
            try {
                outs.close();
            } catch (Exception e) {
            }
        }
        return size;
    }

    private int readText(InputStream ins, Task task, Response response, String charset, int hint_size) {
        ByteArrayOutputStream outs = hint_size > 0 ? new ByteArrayOutputStream(hint_size) : new ByteArrayOutputStream();
        int size = 0;
        try {
            byte[] buf = new byte[1024 * 32];
            int read;
            while ((read = ins.read(buf)) != -1) {
                task.checkCancelled();
                outs.write(buf, 0, read);
                size += read;
            }
            // A null or utf-8 charset decodes as UTF-8; an unknown charset name throws and yields
            // 0.
            if (charset == null || charset.equalsIgnoreCase("utf-8")) {
                response.text = new String(outs.toByteArray(), "UTF-8");
            } else {
                response.text = new String(outs.toByteArray(), charset);
            }
        } catch (Exception e) {
            Log.e("JSI", "URLClient.get(): Failed to get data.", e);
            return 0;
        } finally {
            try {
                outs.close();
            } catch (Exception e) {
            }
        }
        return size;
    }

    /**
     * For "text/html; charset=ISO-8859-1; x=y" the replacements give "ISO-8859-1; x=y", then
     * "ISO-8859-1;x=y", then "ISO-8859-1"; with no "charset=" the result is null.
     */
    private String extractCharset(String contentType) {
        if (contentType == null) return null;
        int cset_pos = contentType.indexOf("charset=");
        if (cset_pos >= 0) {
            return contentType.replaceAll(".*charset=", "")
                              .replaceAll(" *", "")
                              .replaceAll(";.*", "")
                              .replaceAll(",*", "");
        }
        return null;
    }

    /**
     * Returns 0 once a task has started, -13 while another is outstanding, or -3 after answering
     * an unusable request through the callback.
     */
    public int send(final Request request, final Callback callback) {

        Log.d("JSI", "URLClient.send() called. req=" + request);

        // A busy client returns without touching the callback.
        if (task != null) {
            return -13;
        }

        if (request.url.toLowerCase().startsWith("http://") ||
            request.url.toLowerCase().startsWith("https://")) {
            task = new HttpTask(callback);
        }
        else if (request.url.toLowerCase().startsWith("file://")) {
            // File URLs accept only methods starting with GET; the rejection is delivered
            // synchronously as 1004.
            if (!request.method.startsWith("GET")) {
                Log.e("JSI", "URLClient.send() Failed to create task, unsupport method=" + request.method + " url: " + request.url);
                Response response = new Response();
                response.status = 1004;
                response.reason = "Method Not Allowed";
                callback.onResponse(response);
                return -3;
            }
            task = new FileTask(callback);
        }
        else {
            Log.e("JSI", "URLClient.send() Failed to create task, unknown scheme: " + request.url);
            Response response = new Response();
            response.status = 1003;
            // Status 1003 also reports a malformed URL from execute.
            response.reason = "S Not Allowed";
            callback.onResponse(response);
            return -3;
        }
        task.start(request);
        return 0;
    }

    /**
     * With with_resp set, onComplete runs on the caller's thread before the callback is dropped;
     * the running thread stops at its next checkCancelled.
     */
    public int cancel(boolean with_resp) {
        // don't cancel if it has been canceled
        if (task != null) {
            if (with_resp && task.callback != null) {
                task.callback.onComplete();
            }
            task.callback = null;
            task.cancelled = true;
        }
        // The slot is freed at once, so send can start a new task while the cancelled one is still
        // finishing; execute's identity check keeps the two apart.
        task = null;
        return 0;
    }
}
