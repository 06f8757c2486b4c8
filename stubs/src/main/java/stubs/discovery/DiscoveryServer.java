package stubs.discovery;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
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
 * {"APPID_demo": {"url": "http://127.0.0.1:8080/main.jsv.js"}}. The file is read on every request;
 * an id it lacks gets {"status": 200, "data": {}}. Point the code at it with JSViewApp config
 * "domain" = getDomain(). Its certificate is the key store that javax.net.ssl.trustStore names
 * (the build makes target/discovery.p12 with keytool and surefire's argLine makes it the trust
 * store), so this JVM trusts this server and nothing else.
 */
public class DiscoveryServer {
    public final File mRegistry;
    public HttpsServer mServer;

    public DiscoveryServer(File registry) {
        mRegistry = registry;
    }

    public DiscoveryServer start() throws Exception {
        String password = System.getProperty("javax.net.ssl.trustStorePassword");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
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
            try {
                JSONObject registry = new JSONObject(new String(Files.readAllBytes(mRegistry.toPath()), StandardCharsets.UTF_8));
                JSONObject data = new JSONObject();
                if (appId != null && registry.has(appId)) {
                    data.put(appId, registry.getJSONObject(appId));
                }
                JSONObject reply = new JSONObject();
                reply.put("status", appId == null ? 400 : 200);
                reply.put("data", data);
                byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } catch (Exception e) {
                exchange.sendResponseHeaders(500, -1);
            }
            exchange.close();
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
