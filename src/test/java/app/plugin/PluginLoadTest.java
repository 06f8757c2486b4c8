package app.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.plugin.entity.PluginEntity;

import cn.sj.pluginmanager.R;

import com.solvetra.data_collector_http.LogBuilder;
import com.solvetra.pluginbase.PluginBaseInterface;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.LocalHttpServer;
import stubs.plugin.PluginServer;

/**
 * Plugins loaded from JS through the "jPluginManagerBridge" object (PluginBridge with its
 * PluginManager), against the plugin-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginLoadTest {
    /**
     * The package name shared by the server folder, the local version folders and every request
     * below.
     */
    private static final String PKG = "com.demo.plugin";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private File serverRoot;
    private PluginServer server;
    /**
     * Saved so tearDown can put entry 1 of the static LogBuilder.URL_MAP back after a test points
     * it at the local collector; the map outlives each test.
     */
    private static final String COLLECTOR_URL = LogBuilder.URL_MAP.get(1);
    private LocalHttpServer collector;
    private PluginManager manager;
    private FrameLayout container;

    /** The page side a plugin talks to: here it keeps what the plugin layer sends to JS. */
    public static class RecordingHost implements PluginBaseInterface {
        /**
         * Loader threads append while the test thread polls, so the list must tolerate concurrent
         * reads and writes.
         */
        public final List<String> events = new CopyOnWriteArrayList<>();

        public void addJsvBridge(String name, Object object) {}
        public boolean checkSignKey(String key) { return false; }
        public void emitEvent(String eventName, String param) { events.add(eventName + " " + param); }
        public void evaluateJsFunction(String callback, String param) { events.add(callback + "() " + param); }
        public String getEnvironment() { return "jsview"; }
        public String getEthMac() { return "00:11:22:33:44:55"; }
        public Object getExternalObject(String key) { return null; }
        public String getMarketCode() { return "101"; }
        public Bundle getMiniAppConfig() { return null; }
        public String getReferrer() { return "demo|0"; }
        public FrameLayout getRootView(boolean isBackground) { return null; }
        public String getUUID() { return "uuid-1"; }
        public String getWifiMac() { return "00:11:22:33:44:66"; }
        public boolean isUseTexture() { return false; }
        public void registerHoleStyleChange(String trackId, Method method, Object obj) {}
        public void registerMiniAppReleaseListener(String trackId, Method method, Object obj) {}
        public void registerNetStateChange(String trackId, Method method, Object obj) {}
        public void releaseFocus() {}
        public void unregisterHoleStyleChange(String trackId) {}
        public void unregisterMiniAppReleaseListener(String trackId) {}
        public void unregisterNetStateChange(String trackId) {}
    }

    /** A class of the app that JS names on the debug route. */
    public static class DemoPlugin {
        public static Map<String, Object> initParams;

        public void init(Map<String, Object> params) {
            initParams = params;
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Both maps are static and outlive a test; a leftover entry would make a load join an old
        // one or be refused.
        PluginManager.pluginMap.clear();
        PluginManager.preloadMap.clear();
        // BASE_DIR is static too; every test gets its own empty plugin tree under the temporary
        // folder.
        PluginConstants.BASE_DIR = tmp.newFolder("data").getAbsolutePath() + File.separator;
        serverRoot = tmp.newFolder("server");
        server = new PluginServer(serverRoot).start();
        // the version check's host is fixed in the code: reach the stand-in as the HTTP proxy
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        container = new FrameLayout(app);
        manager = new PluginManager(app, null, container);
    }

    @After
    public void tearDown() throws Exception {
        // The proxy properties are JVM-wide; clearing them keeps later test classes off a server
        // that is already stopped.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
        if (collector != null) {
            collector.stop();
            // Restored only when a test swapped in a collector.
            LogBuilder.URL_MAP.put(1, COLLECTOR_URL);
        }
    }

    @Test
    public void loadChecksVersionDownloadsUnzipsAndLoadsThenUsesTheLocalCopy() throws Exception {
        File zip = pluginZip(3);
        RecordingHost host = new RecordingHost();
        PluginBridge bridge = bridge(host);

        bridge.LoadPlugin2("pluginEvt", "{\"name\":\"Demo\",\"packageName\":\"" + PKG + "\",\"version\":\"3\","
                + "\"versionCodeMin\":1,\"versionCodeMax\":3,\"className\":\"demo.plugin.Main\",\"initMethod\":\"init\"}");
        // Status 5 is the last event, and the whole list is compared next, so an extra, missing or
        // reordered event fails the test.
        awaitEvent(host, "pluginEvt {\"status\":5");

        // a dex can't run on this JVM, so the load ends at the init call (-10)
        assertEquals(List.of("pluginEvt {\"status\":1,\"code\":1}", "pluginEvt {\"status\":2,\"progress\":100}",
                "pluginEvt {\"status\":3}", "pluginEvt {\"status\":4}", "pluginEvt {\"status\":5,\"code\":-10}"), host.events);
        File versionDir = versionDir(3);
        assertTrue(new File(versionDir, "classes.dex").isFile());
        assertTrue(new File(versionDir, "odex").isDirectory());
        // The downloaded zip is removed once unpacked; only the dex and odex folder remain.
        assertFalse(new File(versionDir, PKG + ".zip").exists());
        assertEquals(3, manager.getSavedEntities(PKG)[0].versionCode);
        // the overlay showed the download to its end
        assertEquals("100%", ((TextView) container.findViewById(R.id.tv_process)).getText().toString());

        // the server is gone: version "-1" loads the copy that is already here
        server.stop();
        // Without this the second load would be answered from the first load's in-memory entry
        // rather than from disk.
        PluginManager.pluginMap.clear();
        RecordingHost host2 = new RecordingHost();
        bridge(host2).LoadPlugin2("pluginEvt", "{\"packageName\":\"" + PKG + "\",\"version\":\"-1\","
                + "\"className\":\"demo.plugin.Main\",\"initMethod\":\"init\"}");
        awaitEvent(host2, "pluginEvt {\"status\":5");
        // From the local copy there is no download or unzip step, and the first event carries code
        // 2 instead of 1.
        assertEquals(List.of("pluginEvt {\"status\":1,\"code\":2}", "pluginEvt {\"status\":4}",
                "pluginEvt {\"status\":5,\"code\":-10}"), host2.events);
        assertTrue(zip.isFile());
    }

    @Test
    public void downloadWithWrongMd5IsReportedAndRemoved() throws Exception {
        collector = new LocalHttpServer(tmp.newFolder("collector"));
        // Error events now reach the local collector; tearDown puts the old URL back.
        LogBuilder.URL_MAP.put(1, collector.url() + "/logstores/h5app/track?APIVersion=0.6.0");
        pluginZip(2);
        RecordingHost host = new RecordingHost();
        PluginBridge bridge = bridge(host);
        // The file name carries the expected MD5. These 32 hex digits don't match the digest of
        // pluginZip(2), so the check fails with -5.
        String url = server.getBaseUrl() + "/files/" + PKG + "/2/0123456789abcdef0123456789abcdef.zip";

        // With no callback name and a "listener", events go through evaluateJsFunction as
        // "onPlugin() ..." rather than emitEvent.
        bridge.LoadPlugin2(null, "{\"name\":\"Demo5\",\"packageName\":\"" + PKG + "\",\"versionCodeMin\":2,\"versionCodeMax\":2,"
                + "\"downloadUrl\":\"" + url + "\",\"listener\":\"onPlugin\"}");
        awaitEvent(host, "onPlugin() {\"status\":0");

        assertEquals(List.of("onPlugin() {\"first_load\":true}", "onPlugin() {\"status\":0,\"error_code\":-5}"), host.events);
        assertFalse(versionDir(2).exists());
        // the overlay lists the failed plugin; a name of 5 letters is not cut
        ListView list = container.findViewById(R.id.summary_list);
        assertEquals(View.VISIBLE, container.findViewById(R.id.rl_summary_list).getVisibility());
        TextView item = list.getAdapter().getView(0, null, list).findViewById(R.id.tv_summary);
        assertEquals("Demo5加载失败(-5)", item.getText().toString());
        // the error reached the collector as an h5plugin_error event
        LocalHttpServer.Request error = null;
        // Up to two requests are awaited for 5 s. The loop keeps the last h5plugin_error, and if
        // none arrives error stays null and the next line throws.
        for (LocalHttpServer.Request event : collector.await(2, 5000)) {
            error = "h5plugin_error".equals(event.first("event")) ? event : error;
        }
        assertTrue(error.first("info").contains("\"errorCode\":-5"));
    }

    @Test
    public void versionTheServerLacksIsReported() throws Exception {
        RecordingHost host = new RecordingHost();
        // The server holds no zip for this package, so the version check fails with -3.
        bridge(host).LoadPlugin2("e", "{\"packageName\":\"" + PKG + "\",\"versionCodeMax\":9}");
        awaitEvent(host, "e {\"status\":5");
        assertEquals("e {\"status\":5,\"code\":-3}", host.events.get(host.events.size() - 1));
    }

    @Test
    public void failedVersionRequestsAreReportedForPreloadsAndServerErrors() throws Exception {
        RecordingHost host = new RecordingHost();
        PluginBridge bridge = bridge(host);
        // 0 means the preload was accepted; its outcome arrives later as status 5.
        assertEquals(0, bridge.PreLoadPlugin("pre", "{\"packageName\":\"" + PKG + "\",\"versionCode\":7}"));
        awaitEvent(host, "pre {\"status\":5");
        assertEquals("pre {\"status\":5,\"code\":-3}", host.events.get(host.events.size() - 1));

        try (ServerSocket failing = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // The version check now goes to a socket that answers 503 once; that too ends in -3.
            System.setProperty("http.proxyPort", String.valueOf(failing.getLocalPort()));
            Thread serving = new Thread(() -> {
                try (Socket s = failing.accept()) {
                    // One read of up to 4096 bytes is taken as the whole request before replying.
                    s.getInputStream().read(new byte[4096]);
                    s.getOutputStream().write("HTTP/1.1 503 Unavailable\r\nContent-Length: 0\r\n\r\n".getBytes());
                } catch (Exception ignored) {
                }
            });
            serving.start();
            bridge.LoadPlugin2("e", "{\"packageName\":\"" + PKG + "\",\"versionCodeMax\":9}");
            awaitEvent(host, "e {\"status\":5");
            assertEquals("e {\"status\":5,\"code\":-3}", host.events.get(host.events.size() - 1));
            // Lets the one-shot server thread finish before its socket closes.
            serving.join();
        }
    }

    @Test
    public void debugRouteInitsTheNamedAppClassWithTheHostParams() {
        RecordingHost host = new RecordingHost();
        DemoPlugin.initParams = null;
        bridge(host).LoadPlugin2("e", "{\"packageName\":\"" + PKG + "\",\"debug\":true,"
                + "\"bridgeName\":\"demoBridge\",\"className\":\"" + DemoPlugin.class.getName() + "\",\"initMethod\":\"init\"}");

        // The debug route reports before LoadPlugin2 returns, so nothing is awaited.
        assertEquals(List.of("e {\"status\":5,\"code\":0}"), host.events);
        Map<String, Object> params = DemoPlugin.initParams;
        assertSame(host, params.get("jsView"));
        assertSame(app, params.get("context"));
        assertEquals("demoBridge", params.get("bridgeName"));
        assertTrue(params.get("emitEvent") instanceof Method);
        // On the debug route "res" names version folder 0.
        assertEquals(PluginConstants.BASE_DIR + app.getPackageName() + "/plugins_dir/" + PKG + "/0", params.get("res"));
    }

    @Test
    public void preloadOnlyDownloadsAndRecordsTheVersion() throws Exception {
        pluginZip(4);
        RecordingHost host = new RecordingHost();
        PluginBridge bridge = bridge(host);
        String json = "{\"packageName\":\"" + PKG + "\",\"versionCode\":4}";

        assertEquals(0, bridge.PreLoadPlugin("pre", json));
        // 1: the same preload is still running.
        assertEquals(1, bridge.PreLoadPlugin("pre", json));
        awaitEvent(host, "pre {\"status\":5");

        assertEquals("pre {\"status\":5,\"code\":0}", host.events.get(host.events.size() - 1));
        assertEquals(4, manager.getPreLoadVersion(PKG));
        // File.length is 0 for a missing file as well, so this only shows no optimized dex with
        // content was written.
        assertEquals(0, new File(versionDir(4), "odex/classes.dex").length());
        // A preload creates no class loader and adds no view to the container.
        assertNull(manager.getClassLoader(PKG, true));
        assertEquals(0, container.getChildCount());
        // 2: this version is already preloaded.
        assertEquals(2, bridge.PreLoadPlugin("pre", json));
        // the finished preload no longer blocks another version
        pluginZip(5);
        assertEquals(0, bridge.PreLoadPlugin("pre", "{\"packageName\":\"" + PKG + "\",\"versionCode\":5}"));
        // Both preloads report to the same host, so two status-5 events mean the second one is
        // done.
        await(() -> host.events.stream().filter(e -> e.startsWith("pre {\"status\":5")).count() == 2);
        assertEquals(5, manager.getPreLoadVersion(PKG));
    }

    @Test
    public void loadKeepsTheThreeLastLoadedVersionsAndTheOneJustLoaded() throws Exception {
        // Versions 1 to 5 sit on disk as if loaded earlier. No zip is on the server, so only the
        // local copy of version 2 can load.
        for (int v = 1; v <= 5; v++) {
            File dir = versionDir(v);
            new File(dir, "odex").mkdirs();
            Files.write(new File(dir, "classes.dex").toPath(), new byte[]{'d', 'e', 'x'});
        }
        RecordingHost host = new RecordingHost();
        bridge(host).LoadPlugin2("e", "{\"packageName\":\"" + PKG + "\",\"versionCodeMin\":2,\"versionCodeMax\":2}");
        awaitEvent(host, "e {\"status\":5");

        // Old folders are removed after status 5 arrives, so the test waits for 5 to vanish before
        // checking the rest.
        await(() -> !versionDir(5).exists());
        assertTrue(versionDir(2).isDirectory());
        assertFalse(versionDir(1).exists());
        assertFalse(versionDir(3).exists());
        assertFalse(versionDir(4).exists());
    }

    @Test
    public void startEventsGoToThePageThatAsksNotTheLastOneCreated() throws Exception {
        File dir = versionDir(2);
        new File(dir, "odex").mkdirs();
        Files.write(new File(dir, "classes.dex").toPath(), new byte[]{'d', 'e', 'x'});
        RecordingHost asking = new RecordingHost();
        RecordingHost other = new RecordingHost();
        PluginBridge askingBridge = bridge(asking);
        // This sets manager.jsBridge to the other page, so the asking page is no longer the last
        // one created.
        bridge(other);

        askingBridge.LoadPlugin2("e", "{\"packageName\":\"" + PKG + "\",\"versionCodeMax\":2}");
        awaitEvent(asking, "e {\"status\":5");

        assertEquals("e {\"status\":1,\"code\":2}", asking.events.get(0));
        assertTrue(other.events.isEmpty());
    }

    @Test
    public void releasingThePageCancelsTheDownloadNobodyWaitsFor() throws Exception {
        // Nothing ever accepts on this socket, so the download hangs and the load stays in
        // progress.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            RecordingHost host = new RecordingHost();
            PluginBridge bridge = bridge(host);
            bridge.LoadPlugin2("e", "{\"packageName\":\"" + PKG + "\",\"versionCodeMax\":1,"
                    + "\"downloadUrl\":\"http://127.0.0.1:" + silent.getLocalPort() + "/p.zip\"}");
            // The entry and its download future exist as soon as LoadPlugin2 returns.
            PluginEntity loading = PluginManager.pluginMap.get(PKG);
            assertTrue(loading.future != null);

            // This drops the page's listener; it was the only one, so the download is cancelled
            // and the future cleared.
            bridge.removeCallbacks();

            assertTrue(loading.listeners.isEmpty());
            assertNull(loading.future);
        }
    }

    @Test
    public void secondPageJoiningARunningLoadIsCalledBack() throws Exception {
        File zip = pluginZip(1);
        // Holds the response until both pages have asked, so the second one joins a load still
        // running.
        CountDownLatch release = new CountDownLatch(1);
        try (ServerSocket held = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            Thread serving = new Thread(() -> {
                // Only one connection is ever accepted: a second download would fail, so the
                // second page must share the first.
                try (Socket s = held.accept()) {
                    s.getInputStream().read(new byte[4096]);
                    release.await(10, TimeUnit.SECONDS);
                    OutputStream out = s.getOutputStream();
                    out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + zip.length() + "\r\nConnection: close\r\n\r\n").getBytes());
                    out.write(Files.readAllBytes(zip.toPath()));
                    out.flush();
                } catch (Exception ignored) {
                }
            });
            serving.start();
            String json = "{\"packageName\":\"" + PKG + "\",\"versionCodeMax\":1,\"downloadUrl\":\"http://127.0.0.1:"
                    + held.getLocalPort() + "/p_" + md5(zip) + ".zip\"}";
            RecordingHost first = new RecordingHost();
            RecordingHost second = new RecordingHost();
            bridge(first).LoadPlugin2("e", json);
            bridge(second).LoadPlugin2("e", json);
            release.countDown();

            awaitEvent(first, "e {\"status\":5");
            awaitEvent(second, "e {\"status\":5");
            // The joining page gets the same final result, -10, as the page that started the load.
            assertEquals("e {\"status\":5,\"code\":-10}", second.events.get(second.events.size() - 1));
            serving.join();
        }
    }

    /** As a page (JSViewItem) joins them: the manager's JS side is the page that set it up last. */
    private PluginBridge bridge(RecordingHost host) {
        // A page sets up the manager's JS side when it joins, so the last bridge built here owns
        // it.
        manager.jsBridge = host;
        return new PluginBridge(app, null, host, manager);
    }

    private File versionDir(int version) {
        return new File(PluginConstants.BASE_DIR + app.getPackageName() + "/plugins_dir/" + PKG + "/" + version);
    }

    /** A plugin zip as the server keeps it: one dex and a native lib. */
    private File pluginZip(int version) throws Exception {
        File dir = new File(serverRoot, PKG);
        dir.mkdirs();
        File zip = new File(dir, version + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("classes.dex"));
            // Zero bytes are enough: only the unpacked layout is checked, the dex is never run.
            out.write(new byte[2048]);
            out.putNextEntry(new ZipEntry("lib/armeabi-v7a/libdemo.so"));
            out.write(new byte[]{1, 2, 3});
        }
        return zip;
    }

    private static String md5(File file) throws Exception {
        StringBuilder hex = new StringBuilder();
        try (InputStream in = new FileInputStream(file)) {
            for (byte b : MessageDigest.getInstance("MD5").digest(in.readAllBytes())) {
                hex.append(String.format("%02x", b));
            }
        }
        return hex.toString();
    }

    private static void awaitEvent(RecordingHost host, String prefix) throws Exception {
        await(() -> host.events.stream().anyMatch(e -> e.startsWith(prefix)));
    }

    private static void await(BooleanSupplier condition) throws Exception {
        // Gives up after 10 s. The main looper is idled on each 20 ms pass so callbacks posted to
        // it run while the test waits.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
        // One more idle runs main-thread posts queued after the condition came true, before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
