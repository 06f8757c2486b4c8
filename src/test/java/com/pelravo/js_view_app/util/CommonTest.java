package com.pelravo.js_view_app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.pelravo.js_view_app.JSViewApp;
import com.pelravo.js_view_app.bean.MiniAppParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.LocalHttpServer;
import stubs.discovery.DiscoveryServer;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private DiscoveryServer discovery;
    private LocalHttpServer files;

    @Before
    public void setUp() throws Exception {
        File registry = tmp.newFile("apps.json");
        // The registry maps APPID_demo to a URL on port 1. These tests compare only the resolved
        // URL.
        Files.write(registry.toPath(), "{\"APPID_demo\": {\"url\": \"http://127.0.0.1:1/demo/main.jsv.js\"}}".getBytes("UTF-8"));
        discovery = new DiscoveryServer(registry).start();
        // Points app id lookups at the local discovery server.
        JSViewApp.getInstance().setConfig("domain", discovery.getDomain());
        File root = tmp.newFolder("www");
        Files.write(new File(root, "app.json").toPath(),
                "{\"url\": \"http://127.0.0.1:1/cfg/main.jsv.js\", \"coreVersionRange\": \"811x\", \"app_name\": \"cfg\"}".getBytes("UTF-8"));
        // A file that is not JSON, used to check that a bad jsvconfig answers APPID_INVALID.
        Files.write(new File(root, "bad.json").toPath(), "not json".getBytes("UTF-8"));
        files = new LocalHttpServer(root);
    }

    @After
    public void tearDown() {
        discovery.stop();
        files.stop();
        // Clears the singleton so the domain set in setUp does not carry into later tests.
        JSViewApp.sInstance = null;
    }

    /**
     * Runs one resolution and returns what the callback got. A return of 0 means the request was
     * taken and the answer comes later. The main looper is idled for up to about 10 s (1000 rounds
     * of 10 ms). Exactly one callback, success or failure, is expected.
     */
    private static List<Object> resolve(String url) throws InterruptedException {
        List<Object> got = Collections.synchronizedList(new ArrayList<>());
        int ret = Common.getLoadUrlAndParams(url, new Common.CommonResultCallback<MiniAppParams>() {
            @Override
            public void onSuccess(MiniAppParams result) {
                got.add(result);
            }

            @Override
            public void onFail(int errcode) {
                got.add(errcode);
            }
        });
        assertEquals(0, ret);
        for (int i = 0; i < 1000 && got.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, got.size());
        return got;
    }

    @Test
    public void anAppIdIsLookedUpOnTheDiscoveryServer() throws Exception {
        // The query parameters and fragment are carried onto the registered URL. coreVersionRange
        // is taken out of the query, and "811x" comes back as "811+". The main URL keeps only the
        // scheme and app id.
        MiniAppParams params = (MiniAppParams) resolve("jsvappid://APPID_demo?coreVersionRange=811x&foo=1#page").get(0);
        assertEquals("http://127.0.0.1:1/demo/main.jsv.js?foo=1#page", params.getUrl());
        assertEquals("811+", params.getCoreVersionRange());
        assertEquals("jsvappid://APPID_demo", params.getMainUrl());
    }

    @Test
    public void anUnknownAppIdFails() throws Exception {
        assertEquals(Common.HTTP_FAIL, resolve("jsvappid://APPID_none").get(0));
    }

    @Test
    public void aJsvConfigUrlGivesTheConfigsParamsAndABadConfigFails() throws Exception {
        String base = files.url().replace("http://", "jsvconfig://http/");
        MiniAppParams params = (MiniAppParams) resolve(base + "/app.json").get(0);
        assertEquals("http://127.0.0.1:1/cfg/main.jsv.js", params.getUrl());
        assertEquals("cfg", params.getAppName());
        assertEquals(Common.APPID_INVALID, resolve(base + "/bad.json").get(0));
    }

    @Test
    public void aUrlWithAnEncodedPathKeepsItsSchemeAndHost() throws Exception {
        // The encoded %20 must come back unchanged, with scheme, host and query intact.
        MiniAppParams params = (MiniAppParams) resolve("http://127.0.0.1:1/my%20app/main.jsv.js?x=1").get(0);
        assertEquals("http://127.0.0.1:1/my%20app/main.jsv.js?x=1", params.getUrl());
    }

    @Test
    public void intentExtrasBecomeParams() {
        MiniAppParams params = new MiniAppParams();
        Bundle extras = new Bundle();
        extras.putString("ENGINE", "http://127.0.0.1:1/engine.js");
        // STARTDURATION is given as a string and read back as the int 3.
        extras.putString("STARTDURATION", "3");
        extras.putString("MESSAGE", "hi");
        MiniAppParams.parseBundle(params, extras);
        assertEquals("http://127.0.0.1:1/engine.js", params.getEngineUrl());
        assertEquals(3, params.getStartupDuration());
        assertEquals("hi", params.getMessage());
        assertTrue(params.toBundle().containsKey("ENGINE"));
    }
}
