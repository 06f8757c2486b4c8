/*
 * Stand-in (stubs/) for the servers the utilities talk to and that can't be had here: the event
 * collector (data_collector_http LogBuilder's "logstores/.../track" URLs) and the resource server
 * of cn.seldanix.process_utils (ConfigurableResourceUpdate's config JSON and the files it names,
 * HttpDownload, HttpCommunication), and the server the localization service downloads a mini
 * app's config, engine and dist files from. It listens on 127.0.0.1 only, serves the files of the folder
 * it is given (GET, with Content-Length), answers 404 for others, and records every request
 * (method, path, decoded query, body) so the collector's events can be read back.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class LocalHttpServer {
    /** One received request. */
    public static class Request {
        public String method;
        public String path;
        public Map<String, List<String>> query = new LinkedHashMap<>();
        public String body;

        public String first(String key) {
            List<String> values = query.get(key);
            return values == null ? null : values.get(0);
        }
    }

    private final File root;
    private final HttpServer server;
    private final List<Request> requests = new ArrayList<>();

    public LocalHttpServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Base URL, e.g. http://127.0.0.1:40123 */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Waits until at least count requests arrived (or the time is up) and returns them all. */
    public synchronized List<Request> await(int count, long millis) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis);
        while (requests.size() < count && System.nanoTime() < end) {
            wait(Math.max(1, TimeUnit.NANOSECONDS.toMillis(end - System.nanoTime())));
        }
        return new ArrayList<>(requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        request.path = exchange.getRequestURI().getPath();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                request.query.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            }
        }
        request.body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);

        File file = new File(root, request.path);
        byte[] data = file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath())
                ? Files.readAllBytes(file.toPath()) : null;
        if (data == null && request.path.startsWith("/logstores/")) {
            data = new byte[0]; // the collector answers every event with an empty 200
        }
        if (data == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        }
        exchange.close();
        synchronized (this) {
            requests.add(request);
            notifyAll();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
