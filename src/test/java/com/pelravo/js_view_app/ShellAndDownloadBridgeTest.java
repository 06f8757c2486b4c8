package com.pelravo.js_view_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.view.JSViewItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import stubs.LocalHttpServer;

@RunWith(RobolectricTestRunner.class)
public class ShellAndDownloadBridgeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalHttpServer server;

    @Before
    public void setUp() throws Exception {
        File root = tmp.newFolder("www");
        Files.write(new File(root, "a.apk").toPath(), "apk bytes".getBytes("UTF-8"));
        // Serves a.apk from root with the content "apk bytes", which the MD5 test below hashes.
        server = new LocalHttpServer(root);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void installHandsTheApkOverAContentUriAndDeletesItWhenInstalled() throws Exception {
        JSViewItem item = new JSViewItem(app);
        MiniApp miniApp = new MiniApp();
        miniApp.setParams(new MiniAppParams());
        // install() reads the item's mini app, so both the app and its params are set.
        item.mMiniApp = miniApp;
        jContentShellJBridge bridge = new jContentShellJBridge(app, item, null);
        File apk = new File(app.getCacheDir(), "version/demo.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), "apk bytes".getBytes("UTF-8"));
        // install() is given the path with ".apk" cut off, e.g. ".../version/demo". The bridge is
        // expected to open demo.apk itself.
        String path = apk.getPath().substring(0, apk.getPath().length() - 4);

        // Set before install so the later install event has a listener to report to.
        bridge.setAppInstallingMsgListener("onInstall");
        bridge.install(path, "com.example.demo");
        Intent intent = shadowOf(app).getNextStartedActivity();
        Uri uri = intent.getData();
        assertEquals("content", uri.getScheme());
        // The apk goes out through the app's file provider, whose authority is "qcode." + package
        // + ".fileprovider".
        assertEquals("qcode." + app.getPackageName() + ".fileprovider", uri.getAuthority());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals("application/vnd.android.package-archive", app.getContentResolver().getType(uri));
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            // Column 0 holds the display name and column 1 the size in bytes.
            assertEquals("demo.apk", cursor.getString(0));
            assertEquals(apk.length(), cursor.getLong(1));
        }

        Map<String, Object> change = new HashMap<>();
        change.put("action", "install");
        change.put("packageName", "com.example.demo");
        // An install event for the same package name deletes the apk that was handed over.
        bridge.evaluateInstallUninstall(change);
        assertFalse(apk.exists());
    }

    /**
     * Returns "gone" when no item carries the token.
     */
    private static String status(jDownloadManager manager, int token) throws Exception {
        JSONArray items = new JSONArray(manager.getItemAllInfo());
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item.getInt("token") == token) {
                return item.getString("status");
            }
        }
        return "gone";
    }

    /**
     * Polls for up to 1000 rounds of 10 ms and returns the last status seen, so a timeout shows
     * the actual state in the assertion.
     */
    private static String await(jDownloadManager manager, int token, String want) throws Exception {
        String status = null;
        for (int i = 0; i < 1000 && !want.equals(status = status(manager, token)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return status;
    }

    @Test
    public void downloadsFinishWhenTheirMd5MatchesAndFailWhenNot() throws Exception {
        jDownloadManager manager = new jDownloadManager(app);
        manager.startDownloadMd5(server.url() + "/a.apk", "good.apk",
                cn.seldanix.process_utils.MD5Util.getMd5("apk bytes"));
        // Tokens are numbered from 1 in start order, as the waits on 1 and 2 assume.
        assertEquals("finished", await(manager, 1, "finished"));
        assertTrue(new File(manager.downloadDir, "good.apk").exists());

        manager.startDownloadMd5(server.url() + "/a.apk", "bad.apk", "00000000000000000000000000000000");
        assertEquals("error", await(manager, 2, "error"));

        // Deleting a download removes both its list entry and its file.
        manager.deleteDownload(1);
        assertEquals("gone", status(manager, 1));
        assertFalse(new File(manager.downloadDir, "good.apk").exists());
        manager.downloadRun = false;
    }
}
