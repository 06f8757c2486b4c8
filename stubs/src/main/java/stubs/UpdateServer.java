/*
 * Stand-in for the JS view core update server (https://updates.example/jsview/version/), which
 * this project can not reach. It serves, on loopback only, the version config and the zips of a
 * folder it is given:
 *   <folder>/<version>/core.zip   the core tarball (forge libs, dex, js)
 *   <folder>/<version>/v8.zip     the engine tarball (libv8.<revision>.so)
 * GET <base>/jsview/version/<version> answers {"data": config} built from those zips (their md5,
 * the file names they hold and the directories of the .so, .dex and .js files); GET
 * <base>/files/<version>/<zip> sends the zip itself. An unknown version answers 404.
 * The code is pointed at it with JsView.changeCoreUpdateUrl(server.versionUrl()).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateServer implements AutoCloseable {
    private final File folder;
    private final HttpServer server;

    public UpdateServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/jsview/version/", this::sendConfig);
        server.createContext("/files/", this::sendFile);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The server path handed to the code: the version is appended to it. */
    public String versionUrl() {
        return baseUrl() + "/jsview/version/";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void sendConfig(HttpExchange ex) throws IOException {
        String version = ex.getRequestURI().getPath().substring("/jsview/version/".length());
        File core = new File(folder, version + "/core.zip");
        File v8 = new File(folder, version + "/v8.zip");
        if (version.contains("/") || !core.isFile() || !v8.isFile()) {
            send(ex, 404, new byte[0]);
            return;
        }
        try {
            JSONObject data = new JSONObject();
            JSONObject coreInfo = tarball(version, core, version, data);
            JSONObject v8Info = tarball(version, v8, "v8-" + engineRevision(v8), data);
            data.put("core", coreInfo);
            data.put("v8", v8Info);
            send(ex, 200, new JSONObject().put("data", data).toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Describes one zip and records the directories of its .so, .dex and .js files in data. */
    private JSONObject tarball(String version, File zip, String tarballVersion, JSONObject data) throws Exception {
        JSONArray files = new JSONArray();
        try (ZipFile zf = new ZipFile(zip)) {
            for (Enumeration<? extends ZipEntry> en = zf.entries(); en.hasMoreElements(); ) {
                ZipEntry entry = en.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                String path = entry.getName();
                String name = path.substring(path.lastIndexOf('/') + 1);
                String dir = path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : "";
                files.put(name);
                String key = name.endsWith(".so") ? "libDir" : name.endsWith(".dex") ? "dexDir" : name.endsWith(".js") ? "jsDir" : null;
                if (key != null) {
                    data.put(key, dir);
                }
            }
        }
        return new JSONObject()
                .put("url", baseUrl() + "/files/" + version + "/" + zip.getName())
                .put("md5", md5(zip))
                .put("version", tarballVersion)
                .put("files", files);
    }

    private static String engineRevision(File zip) throws IOException {
        try (ZipFile zf = new ZipFile(zip)) {
            for (Enumeration<? extends ZipEntry> en = zf.entries(); en.hasMoreElements(); ) {
                String name = new File(en.nextElement().getName()).getName();
                String[] parts = name.split("\\.");
                if (name.startsWith("libv8.") && parts.length == 3) {
                    return parts[1];
                }
            }
        }
        throw new IOException("no libv8.<revision>.so in " + zip);
    }

    private void sendFile(HttpExchange ex) throws IOException {
        String rel = ex.getRequestURI().getPath().substring("/files/".length());
        File file = new File(folder, rel);
        if (rel.contains("..") || !file.isFile()) {
            send(ex, 404, new byte[0]);
            return;
        }
        send(ex, 200, Files.readAllBytes(file.toPath()));
    }

    private static String md5(File file) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
