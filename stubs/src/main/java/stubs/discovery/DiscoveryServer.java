package stubs.discovery;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the discovery server (https://DOMAIN/discovery/entrance?...&appid=ID) that
 * Common.getLightAPPUrl asks for a mini app's URL. It answers on loopback, over HTTPS, from an app
 * registry file it is given: a JSON object from app id to that app's entry, e.g.
 * {"APPID_demo": {"url": "http://127.0.0.1:8080/main.jsv.js"}}. The file is read on every request.
 * Point the code at it with JSViewApp config "domain" = getDomain(). Its certificate is made with
 * the JDK's keytool, and start() makes it this JVM's trust store, so only this server is trusted.
 */
public class DiscoveryServer {
    public static final String PASSWORD = "discovery";
    public final File mRegistry;
    public HttpsServer mServer;

    public DiscoveryServer(File registry) {
        mRegistry = registry;
    }

    public DiscoveryServer start() throws Exception {
        File keyStoreFile = File.createTempFile("discovery", ".p12");
        keyStoreFile.delete();
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "discovery", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1,dns:localhost",
                "-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(), "-storepass", PASSWORD)
                .redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        System.setProperty("javax.net.ssl.trustStore", keyStoreFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mServer.createContext("/discovery/entrance", exchange -> {
            String appId = null;
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals("appid")) {
                    appId = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                }
            }
            JSONObject data = new JSONObject();
            int status = 200;
            try {
                JSONObject registry = new JSONObject(new String(Files.readAllBytes(mRegistry.toPath()), StandardCharsets.UTF_8));
                if (appId != null && registry.has(appId)) {
                    data.put(appId, registry.getJSONObject(appId));
                }
                JSONObject reply = new JSONObject();
                reply.put("status", appId == null ? 400 : 200);
                reply.put("data", data);
                byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(status, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } catch (Exception e) {
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
            }
        });
        mServer.start();
        return this;
    }

    /** The value for JSViewApp config "domain". */
    public String getDomain() {
        return "127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }
}
