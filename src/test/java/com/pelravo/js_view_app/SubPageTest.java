package com.pelravo.js_view_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.pelravo.chmarket.MyJsViewController;
import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.view.JSViewParent;
import com.pelravo.js_view_app.view.PopupDialog;
import com.solvetra.jsview.JsView;
import com.solvetra.jsview.loader.LoaderService;

import java.io.File;
import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The sub-page screens, started with the extras the host writes (MiniAppParams.toBundle). */
@RunWith(RobolectricTestRunner.class)
public class SubPageTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private int mClosedPort;

    @Before
    public void setUp() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            mClosedPort = socket.getLocalPort();
        }
        // settings keep every call on this machine: no analytics, the core update server on loopback
        JSViewApp.getInstance().setConfig("disableBILOG", true);
        JsView.changeCoreUpdateUrl("http://127.0.0.1:" + mClosedPort + "/version");
        JSViewCoreManager.sInstance = null;
        app.getApplicationInfo().nativeLibraryDir = new File(app.getFilesDir(), "lib").getAbsolutePath();
        // the box is offline, and Android binds the loader service the app declares
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.DISCONNECTED));
        Intent loader = new Intent("qcode.service.enable_jsview").setPackage(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(loader, new ComponentName(app, LoaderService.class),
                Robolectric.buildService(LoaderService.class, loader).create().get().onBind(loader));
    }

    @Test
    public void showsItsMiniAppWithItsPortLoadingViewAndNextTabAndPassesBackKeys() {
        MiniAppParams params = new MiniAppParams();
        params.setUrl("http://127.0.0.1/app/main.js");
        params.setCoreVersionRange("810883");
        params.setKey("tab-key");
        params.setEnableAntiAliasing(true);
        params.setPluginBaseUrl("http://127.0.0.1/plugins/");
        Intent intent = new Intent(app, SubPageActivity2.class).putExtras(params.toBundle());
        SubPageActivity2 activity = Robolectric.buildActivity(SubPageActivity2.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        JSViewParent parent = activity.findViewById(R.id.jsViewParent);
        MiniAppParams loaded = parent.mLoadAppWhenCoreReady.getParams();
        assertEquals("http://127.0.0.1/app/main.js", loaded.getUrl());
        assertEquals("810883", loaded.getCoreVersionRange());
        assertEquals("tab-key", loaded.getKey());
        assertTrue(loaded.isEnableAntiAliasing());
        assertEquals("http://127.0.0.1/plugins/", loaded.getPluginBaseUrl());
        assertEquals(9328, JSViewCoreManager.getInstance().mDebugPort);
        assertSame(SubPageActivity3.class, ((MyJsViewController) parent.getJsViewController()).mNewTabClass);

        View pageLoad = activity.findViewById(R.id.PageLoad);
        View back = activity.findViewById(R.id.back);
        assertEquals(View.VISIBLE, pageLoad.getVisibility());
        // while loading, a first BACK shows the hint and a second one leaves the loading view
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals(View.VISIBLE, back.getVisibility());
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals(View.GONE, pageLoad.getVisibility());
        assertEquals(View.GONE, back.getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void anAppWhoseConfigCanNotBeHadGetsTheFailureDialogAndQuits() throws Exception {
        Intent intent = new Intent(app, SubPageActivity1.class)
                .putExtra("URL", "jsvconfig://http/127.0.0.1:" + mClosedPort + "/app.json");
        SubPageActivity1 activity = Robolectric.buildActivity(SubPageActivity1.class, intent).setup().get();
        PopupDialog dialog = null;
        for (int i = 0; i < 500 && dialog == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            dialog = (PopupDialog) ShadowDialog.getLatestDialog();
            Thread.sleep(10);
        }
        assertTrue(dialog != null && dialog.isShowing());
        dialog.findViewById(R.id.btn_right).performClick();
        assertTrue(activity.isFinishing());
    }
}
