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

import com.pelravo.js_view_app.JSViewApp;
import com.pelravo.js_view_app.localization.ILocalizationCallback;
import com.pelravo.js_view_app.localization.ISyncJSLocalization;
import com.pelravo.js_view_app.localization.JSLocalizationUtil;
import com.solvetra.jsview.JsView;
import com.solvetra.jsview.loader.LoaderService;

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
import org.robolectric.util.ReflectionHelpers;

import stubs.localization.LocalizationDownloadServer;

@RunWith(RobolectricTestRunner.class)
public class JSLocalizationServiceTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private LocalizationDownloadServer mServer;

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
        mServer = new LocalizationDownloadServer(site);
        write(new File(site, "demo/engine.js"), "var engine = 1;");
        write(new File(site, "demo/dist/index.html"), "<html></html>");
        write(new File(site, "demo/dist/js/main.js"), "main();");
        JSONObject cfg = new JSONObject()
                .put("APP_NAME", "demo")
                .put("DIST_VERSION", "3")
                .put("ENGINE", mServer.url("demo/engine.js"))
                .put("COREVERSIONRANGE", "1021239")
                .put("URL", mServer.url("demo/dist/index.html"))
                .put("DIST_DIR", new JSONObject().put("base", mServer.url("demo/dist/"))
                        .put("dirInfo", new JSONArray().put("./index.html").put("js/main.js")));
        write(new File(site, "demo/app.json"), cfg.toString());

        Application app = RuntimeEnvironment.getApplication();
        JSViewApp.getInstance().setConfig("disableBILOG", true);
        // the device is online (on loopback only), and Android binds the loader service the app declares; the
        // core pre-download asks this machine's server, which has no core
        NetworkInfo online = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(online, "mTypeName", "ETHERNET");
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(online);
        app.getApplicationInfo().nativeLibraryDir = new File(app.getFilesDir(), "lib").getAbsolutePath();
        Intent loader = new Intent("qcode.service.enable_jsview").setPackage(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(loader, new ComponentName(app, LoaderService.class),
                Robolectric.buildService(LoaderService.class, loader).create().get().onBind(loader));
        JsView.changeCoreUpdateUrl(mServer.url("core/version"));
        JSLocalizationService service = Robolectric.buildService(JSLocalizationService.class).create().get();
        ISyncJSLocalization binder = ISyncJSLocalization.Stub.asInterface(
                service.onBind(new Intent(app, JSLocalizationService.class)));

        // No localized JS in the assets: the failed unzip still answers, and the remote config is kept for later.
        Answers first = new Answers();
        binder.getParamsWithLocalization(mServer.url("demo/app.json"), "demo", first);
        assertTrue(waitFor(() -> first.count() == 1
                && JSLocalizationUtil.INSTANCE.mNeedDownload.containsKey("demo")));
        assertEquals(null, first.results.get(0));

        // Once the mini app has loaded, the newer version is downloaded into the cache.
        binder.doDownload("demo");
        File versionDir = new File(app.getCacheDir(), "localizationJs/demo/3");
        assertTrue(waitFor(() -> new File(versionDir, "endFlag").exists()));
        assertEquals("main();", new String(Files.readAllBytes(new File(versionDir, "dist/js/main.js").toPath()),
                StandardCharsets.UTF_8));

        Answers second = new Answers();
        binder.getParamsWithLocalization(mServer.url("demo/app.json"), "demo", second);
        assertTrue(waitFor(() -> second.count() == 1));
        Bundle params = second.results.get(0);
        assertNotNull(params);
        assertEquals("file://" + versionDir.getPath() + "/dist/index.html", params.getString("URL"));
        assertEquals("file://" + versionDir.getPath() + "/engine.js", params.getString("ENGINE"));
        service.onDestroy();
    }
}
