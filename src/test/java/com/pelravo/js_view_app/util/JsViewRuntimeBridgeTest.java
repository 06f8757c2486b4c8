package com.pelravo.js_view_app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.pelravo.js_view_app.DefaultJSViewController;
import com.pelravo.js_view_app.JSViewApp;
import com.pelravo.js_view_app.MiniApp;
import com.pelravo.js_view_app.MiniAppHistoryHandler;
import com.pelravo.js_view_app.bean.MiniAppInfo;
import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.view.JSViewItem;
import com.pelravo.js_view_app.view.JSViewParent;
import com.solvetra.jsview.JsPromise;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JsViewRuntimeBridgeTest {
    /** The object a JS promise hands to the bridge: it records what it is settled with. */
    public static class Settled {
        public final List<Object> values = Collections.synchronizedList(new ArrayList<>());

        public void resolve(Object value) {
            values.add("resolve:" + value);
        }

        public void reject(Object value) {
            values.add("reject:" + value);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        JSViewApp.sInstance = null;
    }

    private JSViewItem item(String key, JSViewParent parent) {
        JSViewItem item = new JSViewItem(app);
        MiniApp miniApp = new MiniApp();
        MiniAppParams params = new MiniAppParams();
        params.setUrl("http://127.0.0.1:1/main.jsv.js");
        params.setKey(key);
        miniApp.setParams(params);
        item.mMiniApp = miniApp;
        if (parent != null) {
            item.setJsViewController(new DefaultJSViewController(parent) {
                @Override
                public boolean openMiniAppInNewTab(MiniAppParams miniAppParams) {
                    opened.add(miniAppParams);
                    return true;
                }
            });
        }
        return item;
    }

    private final List<MiniAppParams> opened = new ArrayList<>();

    @Test
    public void aWindowOpenedInANewTabAnswersThePromiseWithItsResult() throws Exception {
        JsViewRuntimeBridge opener = new JsViewRuntimeBridge(app, item(null, new JSViewParent(app)), null);
        Settled settled = new Settled();
        opener.startUrlInNewTab("http://127.0.0.1:1/sub.jsv.js", "{\"coreVersionRange\":\"811x\"}", new JsPromise(settled));
        assertEquals(1, opened.size());
        assertEquals("811+", opened.get(0).getCoreVersionRange());
        String key = opened.get(0).getKey();
        assertNotNull(key);

        JsViewRuntimeBridge window = new JsViewRuntimeBridge(app, item(key, null), null);
        window.onWindowResult("{\"ok\":1}");
        for (int i = 0; i < 500 && settled.values.isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertEquals(Collections.singletonList("resolve:{\"ok\":1}"), settled.values);
        opener.release();
    }

    @Test
    public void startNativeAppLeavesTheIntentToAHookThatTakesIt() {
        JsViewRuntimeBridge bridge = new JsViewRuntimeBridge(app, item(null, null), null);
        String json = "{\"packageName\":\"com.example.tv\",\"activity\":\"com.example.tv.Main\"}";
        List<Intent> hooked = new ArrayList<>();
        JSViewApp.getInstance().setStartUpHook(intent -> hooked.add(intent));
        assertEquals(0, bridge.startNativeApp(json));
        assertEquals(1, hooked.size());
        assertNull(shadowOf(app).getNextStartedActivity());

        JSViewApp.getInstance().setStartUpHook(null);
        assertEquals(0, bridge.startNativeApp(json));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.tv.Main", started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void aBroadcastNamedWithoutItsPackageIsSentByItsAction() {
        new JsViewRuntimeBridge(app, item(null, null), null).sendNativeBroadcast(
                "{\"broadcast\":\"com.example.tv.Receiver\",\"action\":\"com.example.tv.REFRESH\"}");
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.example.tv.REFRESH", sent.getAction());
        assertNull(sent.getComponent());
    }

    @Test
    public void closePageFinishesTheMiniApp() {
        JSViewItem item = item(null, null);
        List<MiniApp> finished = new ArrayList<>();
        item.getMiniApp().setFinishAble(finished::add);
        new JsViewRuntimeBridge(app, item, null).closePage();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(item.getMiniApp()), finished);
    }

    @Test
    public void historyIsKeptApartFromFavouritesClearedAndItsRemovalSettledWhenTheHostTakesIt() throws Exception {
        JSViewItem item = item(null, null);
        item.mIsSystemTvMiniAPP = true;
        JsViewRuntimeBridge bridge = new JsViewRuntimeBridge(app, item, null);
        MiniAppInfo info = new MiniAppInfo();
        info.setAppName("demo");
        info.setAppTitle("Demo");
        info.setAppSignature(new ArrayList<>(Collections.singletonList("sig")));
        bridge.addHistory("http://127.0.0.1:1/history.jsv.js", info);
        Settled added = new Settled();
        bridge.addFavouriteToProvide("http://127.0.0.1:1/favourite.jsv.js", info, new JsPromise(added));

        assertTrue(bridge.getHistory("demo").contains("history.jsv.js"));
        assertTrue(bridge.getFavourite("demo").contains("favourite.jsv.js"));

        Settled cleared = new Settled();
        bridge.clearHistory(new JsPromise(cleared));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cleared.values.get(0).toString().startsWith("resolve:"));
        assertEquals("[]", bridge.getHistoryAll());
        assertNotNull(bridge.getFavourite("demo"));

        JSViewApp.getInstance().setMiniAppHistoryHandler(new MiniAppHistoryHandler() {
            @Override
            public boolean onHistoryAdd(MiniAppInfo appInfo) {
                return false;
            }

            @Override
            public boolean onHistoryRemove(MiniAppInfo appInfo) {
                return true;
            }
        });
        Settled removed = new Settled();
        bridge.removeHistory("demo", new JsPromise(removed));
        assertEquals(1, removed.values.size());
    }
}
