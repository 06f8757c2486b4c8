package com.solvetra.jsview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import com.solvetra.enhance.JavaInterfaces.ApiManager;
import com.solvetra.jsview.CoreEmbedded.EmbeddedSdk;
import com.solvetra.jsview.common_tools.LocalCoreDirs;
import com.solvetra.jsview.common_tools.LocalJscEngineDirs;
import com.solvetra.jsview.common_tools.NetConnectionHelper;
import com.solvetra.jsview.loader.LoaderBinder;
import com.solvetra.jsview.loader.LoaderService;
import com.solvetra.jsview.loader.LoaderServiceTest;
import com.solvetra.jsview.loader.core.CoreManager;
import com.solvetra.jsview.loader.core.IdleGuard;
import com.solvetra.jsview.loader.core.SelfTerminator;
import com.solvetra.jsview.shared_defined.AckEventDefine;
import com.solvetra.jsview.loader.coreupdater.CoreUpdater;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stubs.UpdateServer;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JsViewLoadTest {
    private Application app;

    /** Records what a JsViewReadyCallback hears. */
    static class Heard extends JsView.JsViewReadyCallback {
        final List<String> events = new ArrayList<>();

        @Override
        public void onVersionReady(String version, int processId, int readyLevel) {
            events.add("ready " + version + " " + processId + " " + readyLevel);
        }

        @Override
        public void onVersionFailed(String version, String errMsg) {
            events.add("failed " + version + " " + errMsg);
        }

        String await() throws InterruptedException {
            for (int i = 0; i < 3000 && events.isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            assertFalse("no callback", events.isEmpty());
            return events.get(0);
        }
    }

    @Before
    public void setUp() throws Exception {
        // each test is a fresh app process: the loader keeps its state in statics
        Constructor<ProcessStorage> fresh = ProcessStorage.class.getDeclaredConstructor();
        fresh.setAccessible(true);
        ProcessStorage.INSTANCE = fresh.newInstance();
        EmbeddedSdkProxy.instance = null;
        EmbeddedSdk.version = -1;
        EmbeddedSdk.engine = null;
        EmbeddedSdk.extracted = false;
        NetConnectionHelper.sInstance = null;
        LocalCoreDirs.sCoreDir = null;
        LocalCoreDirs.sCheckedRevisions.clear();
        LocalCoreDirs.sCacheExpiredChecked = false;
        LocalJscEngineDirs.sJscEngineDir = null;
        LocalJscEngineDirs.sCheckedRevisions.clear();
        LocalJscEngineDirs.sApkChangeChecked = false;
        LoaderBinder.instance = null;
        IdleGuard.instance = null;
        SelfTerminator.instance = null;
        CoreUpdater.instance = null;
        CoreManager.embeddedSdk = null;

        app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = new File(app.getFilesDir(), "lib").getAbsolutePath();
        // the box is offline: no call leaves this machine
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.DISCONNECTED));
        // Android binds the loader service this app declares
        Intent intent = new Intent("qcode.service.enable_jsview").setPackage(app.getPackageName());
        LoaderService service = Robolectric.buildService(LoaderService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, LoaderService.class), service.onBind(intent));
    }

    @Test
    public void requestSdkDownloadsTheCoreThroughTheLoaderService() throws Exception {
        File folder = LoaderServiceTest.serverFolder(new File(app.getCacheDir(), "server"), "810883");
        Heard heard = new Heard();
        try (UpdateServer server = new UpdateServer(folder)) {
            JsView.changeCoreUpdateUrl(server.versionUrl());
            JsView.requestSdk(app, "810883", 9336, heard);
            // the download route runs up to the dex load, which this JVM can not do
            assertEquals("ready 810883 2 0", heard.await());
        }
        File core = new File(app.getFilesDir(), "jsview-core/810883");
        assertTrue(new File(core, "dex/jsviewcore.dex").isFile());
        assertTrue(new File(core, "js/jsviewcore/jsview.index.bundle.js").isFile());
        assertTrue(new File(core, "v8-libs/armeabi-v7a/libv8.810.so").isFile());
        assertEquals("810", new String(Files.readAllBytes(new File(core, "linkedV8").toPath())));
        assertTrue(JsView.isRevisionReady("810883"));
    }

    @Test
    public void requestSdkReportsWhatFailed() throws Exception {
        Heard noDefault = new Heard();
        JsView.requestSdk(app, null, 0, noDefault);
        assertEquals("failed null No SetVersion & No DefaultCore", noDefault.await());

        Heard badName = new Heard();
        JsView.requestSdk(app, "core-x", 0, badName);
        assertEquals("failed core-x core slot created failed", badName.await());

        File folder = LoaderServiceTest.serverFolder(new File(app.getCacheDir(), "server"), "810883");
        Heard unknown = new Heard();
        try (UpdateServer server = new UpdateServer(folder)) {
            JsView.changeCoreUpdateUrl(server.versionUrl());
            JsView.requestSdk(app, "810999", 0, unknown);
            assertEquals("failed 810999 SyncRemoteFail", unknown.await());
        }

        // a device where no package serves the loader
        shadowOf(app.getPackageManager()).removeService(new ComponentName(app, LoaderService.class));
        Heard noSource = new Heard();
        JsView.requestSdk(app, "810777", 0, noSource);
        assertEquals("failed 810777 NoSource", noSource.await());

        // nor does another package that serves the loader action but is not signed as this app
        ComponentName foreign = new ComponentName("com.example.other", "com.example.other.Loader");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(foreign);
        shadowOf(app.getPackageManager()).addIntentFilterForService(foreign, new IntentFilter("qcode.service.enable_jsview"));
        Heard foreignSource = new Heard();
        JsView.requestSdk(app, "810777", 0, foreignSource);
        assertEquals("failed 810777 NoSource", foreignSource.await());

    }

    @Test
    public void aLoaderServiceThatCanNotBeBoundReportsNoSource() throws Exception {
        shadowOf(app).declareActionUnbindable("qcode.service.enable_jsview");
        Heard heard = new Heard();
        JsView.requestSdk(app, "810777", 0, heard);
        assertEquals("failed 810777 NoSource", heard.await());
    }

    @Test
    public void preDownloadedCoreIsListedButNotLoaded() throws Exception {
        File folder = LoaderServiceTest.serverFolder(new File(app.getCacheDir(), "server"), "810883");
        Heard heard = new Heard();
        assertFalse(JsView.isVersionDownloaded(app, "810883"));
        try (UpdateServer server = new UpdateServer(folder)) {
            JsView.changeCoreUpdateUrl(server.versionUrl());
            JsView.preDownloadSdk(app, "810883", heard);
            assertEquals("ready 810883 1 0", heard.await());
        }
        assertTrue(JsView.isVersionDownloaded(app, "810883"));
        assertEquals(List.of("810883"), JsView.listValidRevisions(app));
        assertFalse(JsView.isVersionLoaded(app, "810883"));
    }

    @Test
    public void authorityDataThatCanNotBeVerifiedGrantsNothing() throws Exception {
        JsView.setLocalAuthorityData("{\"market_code\":9028}");
        JsView.requestSdk(app, "core-x", 0, null);
        assertNotNull(ProcessStorage.INSTANCE.getLocalAuthorityStore());
        assertNull(JsView.getPackageAuthExtraInfo());
    }

    @Test
    public void coreShippedInTheAssetsIsInstalledAsTheDefault() throws Exception {
        // the apk: its assets hold the core, its native library dir the engine and renderer
        File apk = new File(app.getCacheDir(), "app.apk");
        LoaderServiceTest.zip(apk, "assets/jsview_core/version_810883", "assets/jsview_core/dex/jsviewcore.dex",
                "assets/jsview_core/js/jsviewcore/jsview.index.bundle.js");
        File libs = new File(app.getApplicationInfo().nativeLibraryDir);
        libs.mkdirs();
        new File(libs, "libv8.810.so").createNewFile();
        new File(libs, "libforge.810.so").createNewFile();
        AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getAbsolutePath());
        ContextWrapper host = new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };

        Heard heard = new Heard();
        JsView.requestSdk(host, null, 0, heard);
        assertEquals("ready 810883 2 0", heard.await());
        File core = new File(app.getFilesDir(), "jsview-core/810883");
        assertEquals("content of assets/jsview_core/dex/jsviewcore.dex",
                new String(Files.readAllBytes(new File(core, "dex/jsviewcore.dex").toPath())));
        assertTrue(new File(core, "js/jsviewcore/jsview.index.bundle.js").isFile());
        assertEquals("810", new String(Files.readAllBytes(new File(core, "linkedV8").toPath())));
        assertEquals(List.of("810883", "810883"), JsView.listValidRevisions(host));
    }

    /** Points a slot at the core in the app's own class loader, as the SJWDI internal command does. */
    private void specifyBuiltinCore() throws Exception {
        String natives = new File("target/native").getAbsolutePath();
        File js = new File(app.getFilesDir(), "jsview-js");
        js.mkdirs();
        Bundle command = new Bundle();
        command.putString("id", "SJWDI");
        command.putString("systemJsDir", js.getAbsolutePath());
        command.putString("v8Dir", natives);
        command.putString("forgeDir", natives);
        command.putString("coreVersion", "810883");
        JsView.getInternalClass("IC").getMethod("request", Bundle.class).invoke(null, command);
    }

    @Test
    public void internalCommandLoadsTheCoreOfTheAppsClassLoader() throws Exception {
        specifyBuiltinCore();
        Heard heard = new Heard();
        JsView.requestSdk(app, "810883", 9336, heard);
        assertEquals("ready 810883 3 0", heard.await());
        assertTrue(JsView.isVersionLoaded(app, "810883"));
    }

    /** A host object handed to scripts. */
    public static class Greeter {
        @JavascriptInterface
        public String hello(String name) {
            return "hello " + name;
        }
    }

    @Test
    public void jsViewDrivesTheLoadedCore() throws Exception {
        specifyBuiltinCore();
        Heard heard = new Heard();
        JsView.requestSdk(app, "810883", 9336, heard);
        heard.await();
        Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "tv-0042");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JsView view = new JsView(activity, "810883");
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, view.getChildCount());

        List<String> acks = new ArrayList<>();
        view.listenerToAckEvent(AckEventDefine.CATEGORY_JSC, AckEventDefine.TYPE_JS_CONTEXT_LIFECYCLE, "*",
                bundle -> acks.add(bundle.getString("act")));
        view.addJavascriptInterface(new Greeter(), "jGreeter");
        view.loadUrl2("http://127.0.0.1/engine.js", "http://127.0.0.1/app.js");
        shadowOf(Looper.getMainLooper()).idle();
        view.reload();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("reset"), acks);

        // what a script reaches through the core's API table
        ApiManager api = ReflectionHelpers.getField(view.getChildAt(0), "mJavaApiManager");
        assertEquals("hello tv", api.invokeMethod("jGreeter_hello", "[\"tv\"]", null, api.methods)[1]);
        assertEquals("tv-0042", api.invokeMethod("jDeviceInfo_getAndroidId", "[]", null, api.methods)[1]);
    }
}
