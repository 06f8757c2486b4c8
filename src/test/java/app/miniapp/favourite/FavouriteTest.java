package app.miniapp.favourite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;

import com.pelravo.js_view_app.JSViewApp;
import com.pelravo.js_view_app.MiniApp;
import com.pelravo.js_view_app.R;
import com.pelravo.js_view_app.bean.MiniAppInfo;
import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.util.JsViewRuntimeBridge;
import com.pelravo.js_view_app.util.JsViewRuntimeBridgeTest.Settled;
import com.pelravo.js_view_app.view.FavouriteDialog;
import com.pelravo.js_view_app.view.JSViewItem;
import com.solvetra.jsview.JsPromise;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Favourites from the point where the app info of the URL is known (the callbacks that
 * JsViewRuntimeBridge hands to GetTvMiniAppInfoByUrl) to the shared data provider, with the
 * confirm dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class FavouriteTest {
    private static final String URL = "http://127.0.0.1:1/demo.jsv.js";

    private final Application app = RuntimeEnvironment.getApplication();
    private JSViewItem item;
    private JsViewRuntimeBridge bridge;

    @Before
    public void setUp() {
        // the BI log server can't be had; the host app's setting turns the logs off
        JSViewApp.getInstance().setConfig("disableBILOG", true);
        item = new JSViewItem(app);
        MiniApp miniApp = new MiniApp();
        MiniAppParams params = new MiniAppParams();
        params.setUrl(URL);
        miniApp.setParams(params);
        // the page asking is signed with "sig", so it may keep favourites of apps signed the same
        miniApp.setAppInfo(info("host", "sig", "Host"));
        item.mMiniApp = miniApp;
        bridge = new JsViewRuntimeBridge(app, item, null);
    }

    @After
    public void tearDown() {
        JSViewApp.sInstance = null;
    }

    private static MiniAppInfo info(String name, String signature, String title) {
        MiniAppInfo info = new MiniAppInfo();
        info.setAppName(name);
        info.setAppTitle(title);
        info.setAppSignature(new ArrayList<>(List.of(signature)));
        return info;
    }

    private static FavouriteDialog shownDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        FavouriteDialog dialog = (FavouriteDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String last(Settled settled) {
        return settled.values.get(settled.values.size() - 1).toString();
    }

    @Test
    public void addConfirmedUpdateAndRemoveConfirmed() throws Exception {
        Settled added = new Settled();
        new FavouriteAddCallback(new FavouriteRequestCallback(bridge, URL, new HashMap(), new JsPromise(added)))
                .onSuccess(info("demo", "sig", "Demo"));
        FavouriteDialog addDialog = shownDialog();
        assertEquals("收藏提示", ((android.widget.TextView) addDialog.findViewById(R.id.dialog_title)).getText().toString());
        addDialog.findViewById(R.id.btn_left).performClick();
        assertTrue(last(added).startsWith("resolve:"));
        assertFalse(addDialog.isShowing());
        long timestamp = new JSONObject(bridge.getFavouriteProvide("demo")).getLong("timestamp");

        Settled again = new Settled();
        new FavouriteAddCallback(new FavouriteRequestCallback(bridge, URL, new HashMap(), new JsPromise(again)))
                .onSuccess(info("demo", "sig", "Demo"));
        assertTrue(last(again).contains("exist"));

        Settled updated = new Settled();
        new FavouriteUpdateCallback(new FavouriteParamsCallback(bridge, URL + "?v=2", new HashMap(), new JsPromise(updated)))
                .onSuccess(info("demo", "sig", "Demo 2"));
        assertTrue(last(updated).startsWith("resolve:"));
        JSONObject stored = new JSONObject(bridge.getFavouriteProvide("demo"));
        assertEquals("Demo 2", stored.getString("title"));
        assertEquals(URL + "?v=2", stored.getString("URL"));
        assertEquals(timestamp, stored.getLong("timestamp"));

        Settled conflicting = new Settled();
        new FavouriteUpdateCallback(new FavouriteParamsCallback(bridge, URL, new HashMap(), new JsPromise(conflicting)))
                .onSuccess(info("demo", "other-sig", "Demo 3"));
        assertTrue(last(conflicting).contains("signkey_confliction"));

        Settled kept = new Settled();
        bridge.removeFavourite("demo", new JsPromise(kept));
        shownDialog().findViewById(R.id.btn_right).performClick();
        assertTrue(last(kept).contains("cancel"));
        Settled removed = new Settled();
        bridge.removeFavourite("demo", new JsPromise(removed));
        shownDialog().findViewById(R.id.btn_left).performClick();
        assertTrue(last(removed).startsWith("resolve:"));
        assertNull(bridge.getFavouriteProvide("demo"));
    }

    @Test
    public void updatingAFavouriteStoredWithoutASignKeyIsAConflict() {
        String pkg = app.getPackageName();
        ContentValues values = new ContentValues();
        values.put("value", "{\"appName\":\"demo\",\"title\":\"Demo\",\"URL\":\"" + URL + "\"}");
        app.getContentResolver().update(Uri.parse("content://" + pkg + ".sp.SharedDataProvider/sp/favourite/insert/demo/" + pkg), values, null, null);

        Settled updated = new Settled();
        new FavouriteUpdateCallback(new FavouriteParamsCallback(bridge, URL, new HashMap(), new JsPromise(updated)))
                .onSuccess(info("demo", "sig", "Demo 2"));
        assertTrue(last(updated).contains("signkey_confliction"));
    }

    @Test
    public void anAppSignedOutsideTheAllowListIsRefusedUnlessAddedSilentlyBySystemApps() {
        Settled refused = new Settled();
        new FavouriteAddCallback(new FavouriteRequestCallback(bridge, URL, new HashMap(), new JsPromise(refused)))
                .onSuccess(info("stranger", "unknown-sig", "Stranger"));
        assertTrue(last(refused).contains("get_signkey_fail"));
        assertNull(bridge.getFavouriteProvide("stranger"));

        item.mIsSystemTvMiniAPP = true;
        Settled silent = new Settled();
        new FavouriteSilentCallback(new FavouriteSilentRequestCallback(bridge, URL, new HashMap(), new JsPromise(silent)))
                .onSuccess(info("stranger", "unknown-sig", "Stranger"));
        assertTrue(last(silent).startsWith("resolve:"));
        assertTrue(bridge.getFavouriteAll().contains("Stranger"));
    }
}
