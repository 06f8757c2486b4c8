package com.pelravo.js_view_app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import com.pelravo.js_view_app.CoreLoadTest;
import com.pelravo.js_view_app.JSViewApp;
import com.pelravo.js_view_app.localization.ILocalizationCallback;
import com.pelravo.js_view_app.localization.JSLocalizationUtil;
import com.pelravo.js_view_app.localization.SyncJSLocalizationUtil;
import com.solvetra.jsview.JsView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import stubs.LocalHttpServer;

@RunWith(RobolectricTestRunner.class)
public class JSLocalizationServiceTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private LocalHttpServer mServer;

    @After
    public void tearDown() {
        if (mServer != null) {
            mServer.stop();
        }
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Waits up to 10 s, idling the main looper each round, and returns false on timeout so the
     * caller's assertTrue reports it.
     */
    private static boolean waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return true;
    }

    /**
     * Results may arrive on a binder thread while the test reads count(), so access is
     * synchronized.
     */
    private static class Answers extends ILocalizationCallback.Stub {
        final List<Bundle> results = new ArrayList<>();

        @Override
        public synchronized void onResult(Bundle params) {
            results.add(params);
        }

        synchronized int count() {
            return results.size();
        }
    }

    @Test
    public void answersWithoutAssetThenServesTheDownloadedVersionFromCache() throws Exception {
        File site = mFolder.newFolder("site");
        mServer = new LocalHttpServer(site);
        write(new File(site, "demo/engine.js"), "var engine = 1;");
        write(new File(site, "demo/dist/index.html"), "<html></html>");
        write(new File(site, "demo/dist/js/main.js"), "main();");
        // Each file under base that dirInfo lists gets downloaded. DIST_VERSION "3" becomes the
        // cache subfolder localizationJs/demo/3.
        JSONObject cfg = new JSONObject()
                .put("APP_NAME", "demo")
                .put("DIST_VERSION", "3")
                .put("ENGINE", mServer.url() + "/demo/engine.js")
                .put("COREVERSIONRANGE", "1021239")
                .put("URL", mServer.url() + "/demo/dist/index.html")
                .put("DIST_DIR", new JSONObject().put("base", mServer.url() + "/demo/dist/")
                        .put("dirInfo", new JSONArray().put("./index.html").put("js/main.js")));
        write(new File(site, "demo/app.json"), cfg.toString());

        Application app = RuntimeEnvironment.getApplication();
        // Set before the setup below, which leaves JSViewApp's instance in place.
        JSViewApp.getInstance().setConfig("disableBILOG", true);
        // a fresh app process with the loader service bound, as CoreLoadTest makes it; then the device is online
        // (on loopback only), and the core pre-download asks this machine's server, which has no core
        new CoreLoadTest().setUp();
        NetworkInfo online = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(online, "mTypeName", "ETHERNET");
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(online);
        // The site has no core/version file, so the core pre-download finds nothing.
        JsView.changeCoreUpdateUrl(mServer.url() + "/core/version");
        // Android runs the declared service for the bind of the app's localization facade
        JSLocalizationService service = Robolectric.buildService(JSLocalizationService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, JSLocalizationService.class),
                service.onBind(new Intent(app, JSLocalizationService.class)));
        // this process has a real pid, and it is not the app's main process, so the facade binds the service
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        SyncJSLocalizationUtil localization = SyncJSLocalizationUtil.INSTANCE;
        localization.init(app);

        // No localized JS in the assets: the failed unzip still answers, and the remote config is kept for later.
        Answers first = new Answers();
        localization.getParamsWithLocalization(mServer.url() + "/demo/app.json", "demo", first);
        // Waits for both the answer and the queued download. The answer alone arrives before the
        // config is recorded.
        assertTrue(waitFor(() -> first.count() == 1
                && JSLocalizationUtil.INSTANCE.mNeedDownload.containsKey("demo")));
        // With nothing cached, the answer carries no params.
        assertEquals(null, first.results.get(0));

        // Once the mini app has loaded, the newer version is downloaded into the cache.
        localization.doDownload("demo");
        File versionDir = new File(app.getCacheDir(), "localizationJs/demo/3");
        // endFlag marks a finished download, so its presence means the whole dist is in place.
        assertTrue(waitFor(() -> new File(versionDir, "endFlag").exists()));
        assertEquals("main();", new String(Files.readAllBytes(new File(versionDir, "dist/js/main.js").toPath()),
                StandardCharsets.UTF_8));

        Answers second = new Answers();
        localization.getParamsWithLocalization(mServer.url() + "/demo/app.json", "demo", second);
        assertTrue(waitFor(() -> second.count() == 1));
        Bundle params = second.results.get(0);
        assertNotNull(params);
        assertEquals("file://" + versionDir.getPath() + "/dist/index.html", params.getString("URL"));
        assertEquals("file://" + versionDir.getPath() + "/engine.js", params.getString("ENGINE"));
        // Unbinds the facade and then stops the service, so that nothing stays bound into the next
        // test.
        localization.release(app);
        service.onDestroy();
    }
}
