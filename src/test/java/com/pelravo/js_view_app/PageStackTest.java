package com.pelravo.js_view_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.pelravo.chmarket.LauncherTest;
import com.pelravo.chmarket.MainActivity;
import com.pelravo.js_view_app.util.JsViewRuntimeBridgeTest;
import com.pelravo.js_view_app.view.JSViewItem;
import com.pelravo.js_view_app.view.JSViewParent;
import com.pelravo.js_view_app.view.WarmUpInfo;
import com.solvetra.jsview.JsPromise;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/** The launcher's page stack, driven as a page's script drives it through jJsvRuntimeBridge, on the core that ships with the app. */
@RunWith(RobolectricTestRunner.class)
public class PageStackTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private JSViewParent parent;

    @Before
    public void setUp() throws Exception {
        // Reuses CoreLoadTest's fresh-process setup, including its offline network, and then
        // switches the network to online below.
        new CoreLoadTest().setUp();
        LauncherTest.specifyBuiltinCore(app);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED);
        // newInstance leaves the type name unset, so it is set here to make getTypeName() report
        // ETHERNET.
        ReflectionHelpers.setField(info, "mTypeName", "ETHERNET");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        JSViewApp.getInstance().setConfig(JSViewApp.CONFIG_DISABLE_BI_LOG, true);
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("jsvhttp://127.0.0.1:1/home/main.jsv.js?coreVersionRange=810883"))).setup().get();
        parent = activity.findViewById(R.id.jsViewParent);
        // Waits until the home page is in the parent and its JsView has its content.
        await(() -> parent.getChildCount() == 1 && parent.getTopJSView().getJsView().getChildCount() == 1);
    }

    @After
    public void tearDown() {
        JSViewApp.sInstance = null;
        // This is a separate NetConnectionHelper from the one CoreLoadTest resets. Its static is
        // cleared here so the next test builds a fresh one.
        ReflectionHelpers.setStaticField(cn.seldanix.process_utils.NetConnectionHelper.class, "sInstance", null);
    }

    /**
     * Polls for up to 500 rounds of 10 ms, idling the main looper each time. The final check fails
     * with "timed out" if the condition never held.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static JsPromise promise() {
        return new JsPromise(new JsViewRuntimeBridgeTest.Settled());
    }

    @Test
    public void aWindowOpensInANewViewTheBackKeyReturnsAndClosingTheLastPageEndsTheActivity() throws Exception {
        JSViewItem home = parent.getTopJSView();
        home.mJsvRuntimeBridge.notifyPageLoaded();
        home.mJsvRuntimeBridge.openWindow("http://127.0.0.1:1/detail/main.jsv.js", "{}", promise());
        await(() -> parent.getChildCount() == 2);
        JSViewItem detail = parent.getTopJSView();
        assertEquals("http://127.0.0.1:1/detail/main.jsv.js", detail.getMiniApp().getParams().getUrl());
        assertNotNull(detail.getJsView());
        // The page underneath is hidden while another page sits on top of it.
        assertEquals(View.GONE, home.getVisibility());

        // a back key no script takes ends the top page, and the page below shows again
        detail.mJsvRuntimeBridge.notifyPageLoaded();
        shadowOf(Looper.getMainLooper()).idle();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, parent.getChildCount());
        assertEquals(View.VISIBLE, home.getVisibility());

        home.mJsvRuntimeBridge.closePage();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, parent.getChildCount());
        // Closing the only remaining page ends the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aWarmedUpPageIsShownByItsWarmLoadAndAClosedOneIsReleased() throws Exception {
        JSViewItem home = parent.getTopJSView();
        // The returned seq keys the pool entry. The entry can exist before its JSViewItem does, so
        // the wait checks for both.
        int seq = home.mJsvRuntimeBridge.warmUpView(1, "http://127.0.0.1:1/warm/main.jsv.js");
        await(() -> parent.mWarmUpPool.get(seq) != null && parent.mWarmUpPool.get(seq).getJSViewItem() != null);
        JSViewItem warmed = parent.mWarmUpPool.get(seq).getJSViewItem();
        assertEquals("810883", warmed.getMiniApp().getParams().getCoreVersionRange());
        // A warmed page is not added to the parent until it is warm-loaded.
        assertEquals(1, parent.getChildCount());

        home.mJsvRuntimeBridge.warmLoadView(seq, "", true, promise());
        await(() -> parent.getChildCount() == 2);
        assertEquals(warmed, parent.getTopJSView());
        assertEquals(View.GONE, home.getVisibility());

        int other = home.mJsvRuntimeBridge.warmUpView(1, "http://127.0.0.1:1/other/main.jsv.js");
        await(() -> parent.mWarmUpPool.get(other) != null && parent.mWarmUpPool.get(other).getJSViewItem() != null);
        WarmUpInfo closed = parent.mWarmUpPool.get(other);
        // Closing a warmed view drops its pool entry and marks it cancelled. The pages already
        // shown stay as they are.
        home.mJsvRuntimeBridge.closeWarmedView(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, parent.mWarmUpPool.get(other));
        assertTrue(closed.isWarmUpCancel());
        assertEquals(2, parent.getChildCount());
    }
}
