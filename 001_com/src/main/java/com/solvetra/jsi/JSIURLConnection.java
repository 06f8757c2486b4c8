/*
 * Wraps a URLConnection so that the calls which reach the server (response code, response message,
 * input and output stream) are retried after an UnknownHostException. On each retry
 * JSIPlugin.openConnection builds a replacement from the same URL, the retry count and the error,
 * and retryConnection copies timeouts, request headers, input, output and cache flags and, for
 * HTTP, the method and redirect setting onto it before it becomes the delegate. Request headers
 * are captured on the first such call, so they must be set before it. HTTP-only methods log a
 * warning and return a neutral value when the delegate is not an HttpURLConnection.
 */
package com.solvetra.jsi;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JSIURLConnection {

    /**
     * Selects which delegate call getResponseWithRetry makes; each of these may open the network
     * connection.
     */
    private enum RequestKind {
        GetResponseCode,

        GetResponseMessage,

        GetInputStream,

        GetOutputStream
    }

    private URL url;
    private URLConnection delegate;

    /**
     * Counts retries after the first attempt, so at most three attempts are made in all.
     */
    private int maxRetries = 2;

    /**
     * Headers captured before the first network call and reused for every replacement connection.
     */
    private Map<String, List<String>> requestProperties;


    /**
     * Package-private, so only this package constructs it; the delegate's request headers are read
     * once straight away.
     */
    JSIURLConnection(URL url, URLConnection delegate) {

        this.url = url;
        this.delegate = delegate;

        //force fetch the request properties
        delegate.getRequestProperties();
    }

    private Object getResponseWithRetry(RequestKind requestKind) throws IOException {

        // Must run before the switch: URLConnection refuses getRequestProperties with
        // IllegalStateException once connected, and the attempt below connects.
        initRequestProperties();

        int failCount = 0;
        // Only UnknownHostException is retried; any other IOException leaves at once. failCount 1
        // and 2 lead to a retry, while at 3 it exceeds maxRetries and the error is rethrown.
        while (true) {
            try {
                switch (requestKind) {

                    case GetResponseCode:
                        return ((HttpURLConnection) delegate).getResponseCode();

                    case GetResponseMessage:
                        return ((HttpURLConnection) delegate).getResponseMessage();

                    case GetInputStream:
                        return delegate.getInputStream();

                    case GetOutputStream:
                        return delegate.getOutputStream();

                }
            }
            catch (UnknownHostException error) {
                failCount++;
                if (failCount > maxRetries) {
                    Log.e("JSIURLConnection", "Failed to call JSIURLConnection.getResponseWithRetry().", error);
                    throw error;
                }

                Log.w("JSIURLConnection", "Failed to call JSIURLConnection.getResponseWithRetry(), Catched UnknownHostException, retry " + failCount);
                // Replaces the delegate, after which the loop repeats the same request on the new
                // connection.
                retryConnection(failCount, error);
            }
        }
    }

    public static String guessContentType(InputStream stream) throws IOException {

        return URLConnection.guessContentTypeFromStream(stream);
    }

    /**
     * Asks JSIPlugin for a new connection to the same URL, passing the retry count and the error,
     * and copies the old connection's settings onto it; an IOException from the factory propagates
     * to the caller.
     */
    private void retryConnection(int failCount, Exception error) throws IOException {
        //create new delegate
        JSIURLConnection new_connection = JSIPlugin.openConnection(url, failCount, error);

        URLConnection new_delegate = new_connection.delegate;
        URLConnection older_delegate = this.delegate;

        //apply properties
        if (new_delegate.getConnectTimeout() == 0)
        {
            // A timeout of 0 means none was set on the new connection, so the old value is carried
            // over; a nonzero value chosen by the factory is kept.
            new_delegate.setConnectTimeout(older_delegate.getConnectTimeout());
        }
        if (new_delegate.getReadTimeout() == 0)
        {
            new_delegate.setReadTimeout(older_delegate.getReadTimeout());
        }

        //only override not exist RequestPropertie values
        Set<String> exist_properties = new_delegate.getRequestProperties().keySet();
        // Headers already present on the new connection keep their values; every other captured
        // header is added with all its values.
        for (Map.Entry<String, List<String>> entry : requestProperties.entrySet()) {

            String key = entry.getKey();
            List<String> values = entry.getValue();
            if (exist_properties.contains(key))
            {
                continue;
            }
            for (String value : values) {
                new_delegate.addRequestProperty(key, value);
            }
        }

        // These flags, and for two HTTP connections the method and redirect setting, are copied
        // unconditionally, replacing whatever the factory set.
        new_delegate.setDoInput(older_delegate.getDoInput());
        new_delegate.setDoOutput(older_delegate.getDoOutput());
        new_delegate.setUseCaches(older_delegate.getUseCaches());

        // setRequestMethod can throw ProtocolException, which is not caught by the retry loop and
        // reaches the caller as an IOException.
        if (older_delegate instanceof HttpURLConnection && new_delegate instanceof HttpURLConnection)
        {
            ((HttpURLConnection)new_delegate).setRequestMethod(((HttpURLConnection)older_delegate).getRequestMethod());
            ((HttpURLConnection)new_delegate).setInstanceFollowRedirects(((HttpURLConnection)older_delegate).getInstanceFollowRedirects());
        }

        // The old delegate is replaced without a disconnect call.
        this.delegate = new_delegate;
    }

    /**
     * Only the first call stores anything, so headers set after the first network call are not
     * carried to later replacements.
     */
    private void initRequestProperties() {
        //store RequestProperty for retry
        if (requestProperties == null)
        {
            requestProperties = delegate.getRequestProperties();
        }
    }


    public String getRequestProperty(String property) {

        return delegate.getRequestProperty(property);
    }

    public void disconnect() {
        // HTTP-only operations check the delegate type and log a warning instead of throwing.
        if (!(delegate instanceof HttpURLConnection)) {
            Log.w("JSIURLConnection", "Failed to call JSIURLConnection.disconnect(), delegate is not HttpURLConnection.");
            return;
        }
        ((HttpURLConnection)delegate).disconnect();
    }

    public void setConnectTimeout(int timeoutMillis) {

        delegate.setConnectTimeout(timeoutMillis);
    }

    public void setRequestProperty(String field, String newValue) {

        delegate.setRequestProperty(field, newValue);
    }

    public void setDoInput(boolean doInput) {

        delegate.setDoInput(doInput);
    }

    public int getContentLength() {

        return delegate.getContentLength();
    }

    public void setReadTimeout(int timeoutMillis) {

        delegate.setReadTimeout(timeoutMillis);
    }

    public void setRequestMethod(String method) throws ProtocolException {

        if (!(delegate instanceof HttpURLConnection)) {
            Log.w("JSIURLConnection", "Failed to call JSIURLConnection.setRequestMethod(), delegate is not HttpURLConnection.");
            return;
        }
        ((HttpURLConnection)delegate).setRequestMethod(method);
    }

    public void setDoOutput(boolean doOutput) {

        delegate.setDoOutput(doOutput);
    }

    public Map<String, List<String>> getHeaderFields() {

        return delegate.getHeaderFields();
    }

    public void setInstanceFollowRedirects(boolean followRedirects) {

        if (!(delegate instanceof HttpURLConnection)) {
            Log.w("JSIURLConnection", "Failed to call JSIURLConnection.setInstanceFollowRedirects(), delegate is not HttpURLConnection.");
            return;
        }
        ((HttpURLConnection)delegate).setInstanceFollowRedirects(followRedirects);
    }

    public InputStream getInputStream() throws IOException {

        // Retried like the response calls; the stream comes from whichever delegate succeeded.
        return (InputStream) getResponseWithRetry(RequestKind.GetInputStream);
    }

    public OutputStream getOutputStream() throws IOException {

        return (OutputStream) getResponseWithRetry(RequestKind.GetOutputStream);
    }

    public String getRequestMethod() {

        if (!(delegate instanceof HttpURLConnection)) {
            Log.w("JSIURLConnection", "Failed to call JSIURLConnection.getRequestMethod(), delegate is not HttpURLConnection.");
            return null;
        }
        return ((HttpURLConnection) delegate).getRequestMethod();
    }


    public int getResponseCode() throws IOException
    {
        // Non-HTTP delegates give -1 without contacting the server.
        if (!(delegate instanceof HttpURLConnection)) {
            Log.w("JSIURLConnection", "Failed to call JSIURLConnection.getResponseCode(), delegate is not HttpURLConnection.");
            return -1;
        }

        // Unboxed from the Integer that getResponseWithRetry returns for this kind.
        return (int) getResponseWithRetry(RequestKind.GetResponseCode);
    }

    public String getResponseMessage() throws IOException
    {
        if (!(delegate instanceof HttpURLConnection)) {
            Log.w("JSIURLConnection", "Failed to call JSIURLConnection.getResponseMessage(), delegate is not HttpURLConnection.");
            return null;
        }

        return (String) getResponseWithRetry(RequestKind.GetResponseMessage);
    }
}
