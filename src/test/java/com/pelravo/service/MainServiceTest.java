package com.pelravo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.pelravo.chmarket.LauncherTest;
import com.pelravo.js_view_app.BlankActivity;
import com.pelravo.js_view_app.CoreLoadTest;
import com.pelravo.js_view_app.JSViewApp;
import com.pelravo.js_view_app.SubPageActivity1;
import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.R;
import com.pelravo.js_view_app.view.JSViewItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import stubs.discovery.DiscoveryServer;

/** The overlay service as Android starts it: a URL Intent in, the mini app's parent in an overlay window. */
@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private DiscoveryServer discovery;

    @Before
    public void setUp() throws Exception {
        // Same offline, no-core start as the core load tests, then the built-in core is specified.
        new CoreLoadTest().setUp();
        LauncherTest.specifyBuiltinCore(app);
        File registry = tmp.newFile("apps.json");
        // The registry URL carries coreVersionRange=810883. The shown URL is expected without that
        // parameter.
        Files.write(registry.toPath(), "{\"APPID_demo\": {\"url\": \"http://127.0.0.1:1/demo/main.jsv.js?coreVersionRange=810883\"}}".getBytes("UTF-8"));
        discovery = new DiscoveryServer(registry).start();
        JSViewApp.getInstance().setConfig(JSViewApp.CONFIG_DOMAIN, discovery.getDomain());
        // BI logging is off so the service sends no uploads during these tests.
        JSViewApp.getInstance().setConfig(JSViewApp.CONFIG_DISABLE_BI_LOG, true);
        // Reports an active, connected ethernet network. The type name is set by reflection as
        // well, so code reading it sees "ETHERNET".
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", "ETHERNET");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        // The overlay permission is granted here; the permission test denies it again.
        shadowOf(app).grantPermissions(android.Manifest.permission.SYSTEM_ALERT_WINDOW);
    }

    @After
    public void tearDown() {
        discovery.stop();
        JSViewApp.sInstance = null;
        // NetConnectionHelper keeps a static instance. Clearing it stops one test's network state
        // from reaching the next.
        ReflectionHelpers.setStaticField(cn.seldanix.process_utils.NetConnectionHelper.class, "sInstance", null);
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    @Test
    public void aUrlIntentShowsTheAppInAnOverlayWithFocusOnRequestAndTheKillBroadcastStopsIt() throws Exception {
        Intent intent = new Intent(app, MainService.class).setData(android.net.Uri.parse("jsvappid://APPID_demo"));
        // Starts the way Android would: created, then one start command with flags 0 and start id
        // 1.
        ServiceController<MainService> controller = Robolectric.buildService(MainService.class, intent).create().startCommand(0, 1);
        MainService service = controller.get();

        // The service runs in the foreground with a notification titled "QuickShow", whose content
        // intent targets a service.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("QuickShow", shadowOf(notification).getContentTitle().toString());
        assertTrue(shadowOf(notification.contentIntent).isServiceIntent());

        assertEquals(1, windows().size());
        assertNotNull(windows().get(0).findViewById(R.id.JsViewContainer));
        // The app loads asynchronously; polls for up to 5 s.
        for (int i = 0; i < 500 && service.mJSViewParent.getTopJSView() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // resolved through discovery and shown on the core that ships with the app, in the popup's size mode
        JSViewItem item = service.mJSViewParent.getTopJSView();
        assertEquals("http://127.0.0.1:1/demo/main.jsv.js", item.getMiniApp().getParams().getUrl());
        assertEquals(1, item.getJsView().getChildCount());
        assertEquals(1, item.getJsView().getLayoutParams().width);

        // Gaining focus adds a second, focusable window on top. Discarding it leaves the single
        // overlay.
        service.popupGainFocus();
        assertEquals(2, windows().size());
        assertTrue(windows().get(1) instanceof FocusableView);
        service.popupDiscardFocus();
        assertEquals(1, windows().size());

        // The kill broadcast reaches the service only when the main looper is idled, and it stops
        // the service itself.
        app.sendBroadcast(new Intent("qcode.app.action.kill_popservice"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void withoutTheOverlayPermissionAUrlIntentStopsTheService() {
        shadowOf(app).denyPermissions(android.Manifest.permission.SYSTEM_ALERT_WINDOW);
        // The URL comes as an extra here, not as data. Without the permission, the service stops
        // itself.
        Intent intent = new Intent(app, MainService.class).putExtra("URL", "http://127.0.0.1:1/demo/main.jsv.js");
        MainService service = Robolectric.buildService(MainService.class, intent).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aNewTabOpensAsTheSubPageActivityAndAWarmLoadBringsTheTaskForward() {
        // Created without a start command, so no overlay is shown; only the controller is used.
        MainService service = Robolectric.buildService(MainService.class).create().get();
        MiniAppParams params = new MiniAppParams();
        params.setUrl("http://127.0.0.1:1/tab/main.jsv.js");
        assertTrue(service.mJSViewController.openMiniAppInNewTab(params));
        Intent tab = shadowOf(app).getNextStartedActivity();
        assertEquals(SubPageActivity1.class.getName(), tab.getComponent().getClassName());
        assertEquals("http://127.0.0.1:1/tab/main.jsv.js", tab.getStringExtra("URL"));

        // A warm load starts BlankActivity.
        service.mJSViewController.warmLoadMiniApp(1, params);
        assertEquals(BlankActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
