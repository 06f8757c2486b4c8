package stubs.localization;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the server the localization service downloads from (JSLocalizationUtil): a plain
 * HTTP file server on loopback. It serves the files under a folder by their path: a mini app's
 * config (ENGINE, DIST_VERSION, DIST_DIR, ...), its engine and its dist files. Unknown paths get 404.
 */
public class LocalizationDownloadServer {
    private final File mRoot;
    private final HttpServer mServer;

    public LocalizationDownloadServer(File root) throws IOException {
        mRoot = root;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::serve);
        mServer.start();
    }

    /** The address of a path under the root, e.g. url("app/app.json"). */
    public String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/" + path;
    }

    public void stop() {
        mServer.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        File file = new File(mRoot, exchange.getRequestURI().getPath());
        boolean inside = file.getCanonicalPath().startsWith(mRoot.getCanonicalPath() + File.separator);
        if (!"GET".equals(exchange.getRequestMethod()) || !inside || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
