package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import app.sync.cleanup.AppVersionDeleteFilter;
import app.sync.update.model.CoreDownloadProgressListener;

import com.solvetra.jsview.CoreSyncManager;
import com.solvetra.jsview.common_tools.FileUtils;
import com.solvetra.utils.HttpClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import stubs.UpdateServer;

/**
 * The core-download progress relays of app/sync, the HTTP client they download with and the
 * AppVer_ cleanup filter, as the core loader joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreSyncRelayTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void loaderCoreDownloadEventsReachTheSyncListener() {
        List<String> statuses = new CopyOnWriteArrayList<>();
        CoreSyncManager.CoreListener listener = new CoreSyncManager.CoreListener() {
            @Override
            public void onStatus(int stepMax, int stepNow, int downTotal, int downNow, String info) {
                statuses.add(stepMax + "," + stepNow + "," + downTotal + "," + downNow + "," + info);
            }

            @Override
            public void onInfoReady(CoreSyncManager.CoreInfo info) {
            }

            @Override
            public void onFailed(String errMsg) {
            }
        };
        CoreSyncManager manager = new CoreSyncManager();
        SyncEventListener relay = new SyncEventListener(manager.new CoreServiceConnection(null, listener, connection -> { }));
        Bundle bundle = new Bundle();
        bundle.putInt("FormatRev", 1);
        bundle.putInt("StepMax", 5);
        bundle.putInt("StepNow", 3);
        bundle.putInt("DownTotal", 1000);
        bundle.putInt("DownNow", 250);
        bundle.putString("Info", "core");

        relay.onEventFire("CoreDownload", bundle);
        bundle.putInt("FormatRev", 2);
        relay.onEventFire("CoreDownload", bundle);
        relay.onEventFire("OtherEvent", bundle);

        assertEquals(List.of("5,3,1000,250,core"), statuses);
    }

    @Test
    public void tarballDownloadProgressIsReportedAsAStepOfTheCoreUpdate() throws Exception {
        File folder = tmp.newFolder("updates");
        new File(folder, "811000").mkdirs();
        Files.write(new File(folder, "811000/v8.zip").toPath(), new byte[4096]);
        List<String> progress = new CopyOnWriteArrayList<>();
        try (UpdateServer server = new UpdateServer(folder)) {
            HttpClient client = new HttpClient(server.baseUrl() + "/files/811000/v8.zip");
            int ret = client.downloadToFile(tmp.newFile("v8.zip"), new CoreDownloadProgressListener(
                    (step, totalSteps, byteDownloaded, byteTotal, stepName) ->
                            progress.add(step + "," + totalSteps + "," + byteDownloaded + "," + byteTotal + "," + stepName), "downJSC"), null);
            assertTrue(ret >= 0);
        }
        assertFalse(progress.isEmpty());
        assertEquals("5,2,4096,4096,downJSC", progress.get(progress.size() - 1));
    }

    @Test
    public void httpsRequestsCheckTheServersCertificateAndName() throws Exception {
        String trusted = System.getProperty("javax.net.ssl.trustStore");
        File foreign = new File(tmp.getRoot(), "foreign.p12");
        Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-alias", "foreign", "-keyalg", "RSA",
                "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
                "-storepass", "foreign", "-keystore", foreign.getPath()).inheritIO().start();
        assertEquals(0, keytool.waitFor());

        assertEquals("ok", get(trusted, "discovery", "127.0.0.1"));
        // a certificate that no trusted authority signed
        assertEquals("failed", get(foreign.getPath(), "foreign", "127.0.0.1"));
        // a trusted certificate for another host
        assertEquals("failed", get(trusted, "discovery", "127.0.0.2"));
    }

    /** The body HttpClient gets from an HTTPS server on host with the key of keyStore, or "failed". */
    private static String get(String keyStore, String password, String host) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(host), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        try {
            StringBuilder body = new StringBuilder();
            int ret = new HttpClient("https://" + host + ":" + server.getAddress().getPort() + "/config").syncGet(body);
            return ret < 0 ? "failed" : body.toString();
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void appVersionFilterDeletesOnlyAppVerEntries() throws Exception {
        File dir = tmp.newFolder("files");
        new File(dir, "AppVer_1_100").createNewFile();
        new File(dir, "AppVer_dir").mkdirs();
        new File(dir, "AppVer_dir/inner").createNewFile();
        new File(dir, "EmbeddedSdkVer_1").createNewFile();
        new File(dir, "appver_lower").createNewFile();

        FileUtils.deleteFileWithChecker(dir.getAbsolutePath(), AppVersionDeleteFilter.INSTANCE);

        assertEquals(List.of("EmbeddedSdkVer_1", "appver_lower"), List.of(dir.list()).stream().sorted().toList());
    }
}
