package com.solvetra.jsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solvetra.jsview.JsViewPlugin;
import com.solvetra.jsview.JsViewPluginInterface;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JSIPluginTest {
    private HttpServer server;

    @Before
    public void startServer() throws IOException {
        // Port 0 picks a free port, bound to loopback only.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.js", exchange -> {
            // Echoes the X-Jsv request header, so the body shows whether the request settings
            // survived the second ask.
            byte[] body = ("ua=" + exchange.getRequestHeaders().getFirst("X-Jsv")).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    // The host's URL-resolve extension answers the core; after an unknown host the core asks it
    // again (with the retry count and the error) and keeps the request settings.
    @Test
    public void hostExtensionResolvesUrlsAndIsAskedAgainAfterUnknownHost() throws Exception {
        List<String> asked = new ArrayList<>();
        String loopback = "http://127.0.0.1:" + server.getAddress().getPort();
        // The first ask (retry 0) gets a connection whose host never resolves. Later asks send the
        // same path to the local server.
        JsViewPluginInterface.URLResolve resolve = (url, retry, error) -> {
            asked.add(retry + ":" + (error == null ? null : error.getClass().getSimpleName()));
            try {
                if (retry == 0) {
                    return new HttpURLConnection(url) {
                        public void connect() throws IOException { throw new UnknownHostException(url.getHost()); }
                        // Routes through connect, so the unknown host surfaces at the first
                        // response read.
                        public int getResponseCode() throws IOException { connect(); return -1; }
                        public void disconnect() { }
                        public boolean usingProxy() { return false; }
                    };
                }
                return new URL(loopback + url.getPath()).openConnection();
            } catch (IOException e) {
                return null;
            }
        };
        // Registered before initial. The next assertion checks that the core then lists URLResolve
        // as supported.
        JsViewPlugin.registerCreator(JsViewPluginInterface.Type.URLResolve, type -> resolve);
        JsViewPlugin.initial(getClass().getClassLoader());
        assertTrue(JsViewPlugin.coreSupportedTypes.contains(JsViewPluginInterface.Type.URLResolve.value));

        // This host is reached only through the extension's redirect.
        JSIURLConnection connection = JSIPlugin.openConnection(new URL("http://mini.app.host/app.js"));
        // Set after open and before the first response, so it must be carried over to the retried
        // connection.
        connection.setRequestProperty("X-Jsv", "core");
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            assertEquals("ua=core", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Exactly two asks: retry 0 with no error, then retry 1 with the error's class.
        assertEquals("[0:null, 1:UnknownHostException]", asked.toString());
    }
}
