package com.pelravo.chmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.pelravo.js_view_app.CoreLoadTest;
import com.pelravo.js_view_app.JSViewApp;
import com.pelravo.js_view_app.JSViewCoreManager;
import com.pelravo.js_view_app.R;
import com.pelravo.js_view_app.view.JSViewItem;
import com.pelravo.js_view_app.view.JSViewParent;
import com.solvetra.enhance.JavaInterfaces.ApiManager;
import com.solvetra.jsview.JsView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.os.Bundle;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.discovery.DiscoveryServer;

/** The launcher as Android starts it: an app id or URL in, the app's page resolved through discovery. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private DiscoveryServer discovery;

    @Before
    public void setUp() throws Exception {
        File registry = tmp.newFile("apps.json");
        // Only the resolved URL is checked, e.g. APPID_demo with ?x=1 becomes
        // .../demo/main.jsv.js?x=1.
        Files.write(registry.toPath(), "{\"APPID_demo\": {\"url\": \"http://127.0.0.1:1/demo/main.jsv.js\"}}".getBytes("UTF-8"));
        discovery = new DiscoveryServer(registry).start();
        // The app looks up ids through the local discovery server.
        JSViewApp.getInstance().setConfig(JSViewApp.CONFIG_DOMAIN, discovery.getDomain());
        JSViewApp.getInstance().setConfig(JSViewApp.CONFIG_DISABLE_BI_LOG, true);
    }

    @After
    public void tearDown() {
        discovery.stop();
        // Both singletons are cleared so each test starts from a fresh app and network helper.
        JSViewApp.sInstance = null;
        // sInstance is set by reflection because this class lies outside the helper's package.
        ReflectionHelpers.setStaticField(cn.seldanix.process_utils.NetConnectionHelper.class, "sInstance", null);
    }

    private void network(boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // isAvailable is true even when disconnected; only the state says whether there is a link.
        ReflectionHelpers.setField(info, "mTypeName", "ETHERNET");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    /**
     * Up to 500 × 10 ms = 5 s of idling, then the test fails with "timed out".
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private ActivityController<MainActivity> launch(String url) {
        // A VIEW intent with the URL as data, as Android starts the launcher; setup() runs it
        // through resume.
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup();
    }

    @Test
    public void anAppIdIsResolvedAndLoadedWithTheStartupScreenShown() throws Exception {
        network(true);
        MainActivity activity = launch("jsvappid://APPID_demo?x=1").get();
        await(() -> activity.mMainPageProxy.mLastParams != null);
        // The launch URL's query is carried over onto the resolved page URL.
        assertEquals("http://127.0.0.1:1/demo/main.jsv.js?x=1", activity.mMainPageProxy.mLastParams.getUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.startupContain).getVisibility());
        assertTrue(activity.mMainPageProxy.mDefaultStartupRenderer.isShowing());
    }

    /** The host points the loader at the core that ships with the app, with the engine stand-ins as its native libraries. */
    public static void specifyBuiltinCore(Application app) throws Exception {
        // Relative to the working directory, so the tests must run from the module root.
        String natives = new File("target/native").getAbsolutePath();
        app.getApplicationInfo().nativeLibraryDir = natives;
        Bundle command = new Bundle();
        command.putString("id", "SJWDI");
        command.putString("systemJsDir", app.getFilesDir().getAbsolutePath());
        command.putString("v8Dir", natives);
        command.putString("forgeDir", natives);
        command.putString("coreVersion", "810883");
        JsView.getInternalClass("IC").getMethod("request", Bundle.class).invoke(null, command);
    }

    @Test
    public void theAppIsShownInItsJsViewAndTheStartupScreenGoesOnceThePageHasLoaded() throws Exception {
        // CoreLoadTest's setUp runs before the core is specified.
        new CoreLoadTest().setUp();
        specifyBuiltinCore(app);
        network(true);
        MainActivity activity = launch("jsvappid://APPID_demo?coreVersionRange=810883").get();
        JSViewParent parent = activity.findViewById(R.id.jsViewParent);
        // Waits for the JsView's single child, which holds the API manager used below.
        await(() -> parent.getTopJSView() != null && parent.getTopJSView().getJsView().getChildCount() == 1);
        JSViewItem item = parent.getTopJSView();
        assertTrue(JSViewCoreManager.getInstance().isCoreReady(app, "810883"));
        assertEquals(View.VISIBLE, item.getVisibility());
        assertTrue(activity.mMainPageProxy.mDefaultStartupRenderer.isShowing());

        // the page's script tells the host it has loaded, through the core's API table
        ApiManager api = ReflectionHelpers.getField(item.getJsView().getChildAt(0), "mJavaApiManager");
        // Calls notifyPageLoaded as the page would, with an empty JSON argument list.
        api.invokeMethod("jJsvRuntimeBridge_notifyPageLoaded", "[]", null, api.methods);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, item.getMiniApp().getState());
        assertFalse(activity.mMainPageProxy.mDefaultStartupRenderer.isShowing());
        assertEquals(View.GONE, activity.findViewById(R.id.startupContain).getVisibility());
    }

    @Test
    public void aJsvhttpUrlLoadsItsHttpPage() throws Exception {
        network(true);
        MainActivity activity = launch("jsvhttp://127.0.0.1:1/page/main.jsv.js").get();
        await(() -> activity.mMainPageProxy.mLastParams != null);
        assertEquals("http://127.0.0.1:1/page/main.jsv.js", activity.mMainPageProxy.mLastParams.getUrl());
    }

    @Test
    public void withoutNetworkTheTipShowsAndTheLoadRunsOnceTheNetworkIsBack() throws Exception {
        network(false);
        MainActivity activity = launch("jsvappid://APPID_demo").get();
        // With no network, launching shows the disconnect tip and does not load.
        assertEquals(app.getString(R.string.jsv_net_disconnect), ShadowToast.getTextOfLatestToast());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        shadowOf(Looper.getMainLooper()).idle();
        // Three seconds on, still nothing has loaded.
        assertEquals(null, activity.mMainPageProxy.mLastParams);

        network(true);
        // No broadcast is sent, so the activity must notice the network by polling; one more
        // second is enough.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        await(() -> activity.mMainPageProxy.mLastParams != null);
        // Once loaded, the polling handler is dropped.
        assertEquals(null, activity.mMainPageProxy.timeUpdateHandler);
    }

    @Test
    public void aFailedLoadOffersRetryAndQuit() throws Exception {
        network(true);
        // APPID_none is not in the registry, so the load fails and the dialog appears.
        ActivityController<MainActivity> controller = launch("jsvappid://APPID_none");
        MainActivity activity = controller.get();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.jsv_app_load_fail), ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());

        // The left button retries: the dialog closes and a new one appears when the retry fails
        // too.
        dialog.findViewById(R.id.btn_left).performClick();
        assertFalse(dialog.isShowing());
        await(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());

        // The right button quits and finishes the activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aNewIntentLoadsTheNewApp() throws Exception {
        network(true);
        ActivityController<MainActivity> controller = launch("jsvappid://APPID_demo");
        MainActivity activity = controller.get();
        await(() -> activity.mMainPageProxy.mLastParams != null);
        // A new intent can carry the URL as a "URL" extra instead of data.
        controller.newIntent(new Intent().putExtra("URL", "http://127.0.0.1:1/other/main.jsv.js"));
        await(() -> "http://127.0.0.1:1/other/main.jsv.js".equals(activity.mMainPageProxy.mLastParams.getUrl()));
        assertNotNull(activity.findViewById(R.id.jsViewParent));
    }

    @Test
    public void backWhileStartingShowsTheExitTipAndASecondBackLeavesTheStartup() throws Exception {
        network(true);
        MainActivity activity = launch("jsvappid://APPID_demo").get();
        await(() -> activity.mMainPageProxy.mLastParams != null);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // Only ACTION_UP is sent, and the activity consumes it while the app is starting.
        assertTrue(activity.dispatchKeyEvent(back));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.back).getVisibility());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        shadowOf(Looper.getMainLooper()).idle();
        // The exit tip hides itself after 3 s.
        assertEquals(View.GONE, activity.findViewById(R.id.back).getVisibility());

        // With the tip gone, the first back shows it again and the second, within the window,
        // leaves the startup.
        activity.dispatchKeyEvent(back);
        activity.dispatchKeyEvent(back);
        assertFalse(activity.mMainPageProxy.mDefaultStartupRenderer.isShowing());
    }

    @Test
    public void theDataServiceIsBoundWhileThePageLivesAndTheCoreProgressGoesWithIt() throws Exception {
        network(true);
        ActivityController<MainActivity> controller = launch("jsvappid://APPID_demo");
        MainActivity activity = controller.get();
        assertTrue(shadowOf(app).getBoundServiceConnections().contains(activity.mMainPageProxy.mServiceConnection));
        assertTrue(JSViewCoreManager.getInstance().mListeners.contains(activity.mMainPageProxy.mDefaultCoreLoadProgress));
        // Destroying the activity unbinds the data service and clears the core-progress listener.
        controller.pause().stop().destroy();
        assertFalse(shadowOf(app).getBoundServiceConnections().contains(activity.mMainPageProxy.mServiceConnection));
        assertEquals(null, activity.mMainPageProxy.mDefaultCoreLoadProgress);
    }
}
