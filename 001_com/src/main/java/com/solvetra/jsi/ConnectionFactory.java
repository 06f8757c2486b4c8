package com.solvetra.jsi;

import com.solvetra.jsi.AbstractLayer.CalledByReflect;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * The URLConnection object factory.
 *
 * The developer can change the URLConnection object for special URL to resolve
 * and help to resolve URL request failure.
 */
public interface ConnectionFactory extends JSIComponent {

    /**
     * Construct a binding URLConnection object for the URL.
     *
     * @param url The url to connect.
     * @param failCount Calling retry count.
     * @param lastError The error of the last failed attempt.
     * @throws IOException
     */
    @CalledByReflect
    URLConnection openConnection(URL url, int failCount, Exception lastError) throws IOException;
}
