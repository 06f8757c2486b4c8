package com.pelravo.js_view_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelravo.chmarket.R;
import com.pelravo.js_view_app.view.DefaultCoreLoadProgress;
import com.solvetra.jsview.loader.LoaderBinder;
import com.solvetra.jsview.loader.LoaderService;
import com.solvetra.jsview.loader.LoaderServiceTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.UpdateServer;

/** JSViewCoreManager fetching a core through the loader service, with its download progress shown. */
@RunWith(RobolectricTestRunner.class)
public class CoreLoadTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // a fresh app process: the loader keeps its state in statics
        Class<?> storage = Class.forName("com.solvetra.jsview.ProcessStorage");
        // The loader keeps its state in a process-wide singleton, so a new instance replaces it.
        // Every other static below is reset too, so no state carries over from an earlier test.
        ReflectionHelpers.setStaticField(storage, "INSTANCE", ReflectionHelpers.callConstructor(storage));
        com.solvetra.jsview.EmbeddedSdkProxy.instance = null;
        com.solvetra.jsview.CoreEmbedded.EmbeddedSdk.version = -1;
        com.solvetra.jsview.CoreEmbedded.EmbeddedSdk.engine = null;
        com.solvetra.jsview.CoreEmbedded.EmbeddedSdk.extracted = false;
        com.solvetra.jsview.common_tools.NetConnectionHelper.sInstance = null;
        com.solvetra.jsview.common_tools.LocalCoreDirs.sCoreDir = null;
        com.solvetra.jsview.common_tools.LocalCoreDirs.sCheckedRevisions.clear();
        com.solvetra.jsview.common_tools.LocalCoreDirs.sCacheExpiredChecked = false;
        com.solvetra.jsview.common_tools.LocalJscEngineDirs.sJscEngineDir = null;
        com.solvetra.jsview.common_tools.LocalJscEngineDirs.sCheckedRevisions.clear();
        com.solvetra.jsview.common_tools.LocalJscEngineDirs.sApkChangeChecked = false;
        LoaderBinder.instance = null;
        com.solvetra.jsview.loader.core.IdleGuard.instance = null;
        com.solvetra.jsview.loader.core.SelfTerminator.instance = null;
        com.solvetra.jsview.loader.coreupdater.CoreUpdater.instance = null;
        com.solvetra.jsview.loader.core.CoreManager.embeddedSdk = null;
        // Points the loader's native library path into this app's files dir.
        app.getApplicationInfo().nativeLibraryDir = new File(app.getFilesDir(), "lib").getAbsolutePath();
        // Reset last, so the next getInstance() builds a manager against the state cleared above.
        JSViewCoreManager.sInstance = null;
        // the box is offline: no call leaves this machine
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.DISCONNECTED));
        // Android binds the loader service the app declares
        Intent intent = new Intent("qcode.service.enable_jsview").setPackage(app.getPackageName());
        LoaderService service = Robolectric.buildService(LoaderService.class, intent).create().get();
        // With this registered, a bindService() for this exact intent is handed the service's
        // binder directly. The intent must match the one the app sends.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, LoaderService.class), service.onBind(intent));
    }

    @After
    public void tearDown() {
        // setConfig writes into this singleton, so it is cleared to keep settings from leaking
        // into the next test.
        JSViewApp.sInstance = null;
    }

    @Test
    public void aCoreIsFetchedWithItsProgressShownAndReadyHeard() throws Exception {
        FrameLayout frame = new FrameLayout(app);
        // Callbacks may add to this list while the wait loop reads its size, hence the
        // synchronized list.
        List<String> heard = Collections.synchronizedList(new ArrayList<>());
        List<String> shown = new ArrayList<>();
        JSViewCoreManager manager = JSViewCoreManager.getInstance();
        // Registered before the recording listener, because "shown=true" at start expects this
        // view to be in the frame by then.
        manager.registerCoreLoadingStateListener(new DefaultCoreLoadProgress(frame));
        manager.registerCoreLoadingStateListener(new JSViewCoreManager.CoreLoadingStateListener() {
            @Override
            public void onCoreFail(String range, String result) {
                heard.add("fail " + range + " " + result);
            }

            @Override
            public void onCoreReady(String range, int readyLevel, int loadResult) {
                heard.add("ready " + range + " " + readyLevel + " " + loadResult);
            }

            @Override
            public void onCoreStartLoad(String range) {
                heard.add("start " + range + " shown=" + (frame.getChildCount() == 1));
            }

            @Override
            public void onProgress(String range, int progress, int step, int total, int result, String errMsg) {
                // Reads the text the progress view has just set, so each entry reads "N% of total"
                // where total is the size of the file being sent.
                shown.add(((TextView) frame.findViewById(R.id.tv_process)).getText() + " of " + total);
            }
        });

        // The server folder holds core version "810883", the version that loadCore asks for below.
        File folder = LoaderServiceTest.serverFolder(new File(app.getCacheDir(), "server"), "810883");
        try (UpdateServer server = new UpdateServer(folder)) {
            // the host's setting for the core update server
            JSViewApp.getInstance().setConfig(JSViewApp.CONFIG_CORE_UPDATE_URL, server.versionUrl());
            manager.loadCore(app, "810883");
            assertTrue(manager.isCoreLoading("810883"));
            // Waits at most 3000 rounds of 5 ms plus idle time, stopping once both start and ready
            // have been heard. The server closes only after this loop ends.
            for (int i = 0; i < 3000 && heard.size() < 2; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
        }
        // the download runs up to the dex load, which this JVM can not do (ready level 2)
        assertEquals("[start 810883 shown=true, ready 810883 2 0]", heard.toString());
        assertFalse(manager.isCoreLoading("810883"));
        assertEquals("810883", manager.getLastCoreVersion());
        // The progress view must have removed itself once the core was ready.
        assertEquals(0, frame.getChildCount());
        // the progress view shows a percentage of each zip the stand-in sends, up to the whole of it
        for (String text : shown) {
            assertTrue(text, text.matches("\\d+% of \\d+") && Integer.parseInt(text.split("%")[0]) <= 100);
        }
        // At least one entry must reach 100% of core.zip's byte length, which shows that total is
        // the zip's size.
        assertTrue(shown.toString(), shown.contains("100% of " + new File(folder, "810883/core.zip").length()));
        assertFalse(manager.isCoreReady(app, "810883"));
    }
}
