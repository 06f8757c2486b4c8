package com.solvetra.jsview.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import app.media.EventTypes;

import com.seldanix.forge.Compontents.ForgeCanvas;
import com.seldanix.forge.NativeBridge.NativeBridge;
import com.solvetra.enhance.JSCoreHandler;
import com.solvetra.jsi.AbstractLayer.AbstractLayer;
import com.solvetra.jsi.AbstractLayer.AbstractLayer.Extra.Argument;
import com.solvetra.jsi.AbstractLayer.AbstractLayer.Extra.Function;
import com.solvetra.jsi.JSCoreContext;
import com.solvetra.jsi.JSIManager;
import com.solvetra.jsview.core.internal.JsViewToken;
import com.solvetra.jsview.core.internal.Md5Util;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Robolectric runs the main looper paused, so work posted to it only runs when a test idles it.
 * Each test therefore idles the looper while it waits.
 */
@RunWith(RobolectricTestRunner.class)
public class JsViewCoreTest {
    /** The host's part: runs core tasks on the main thread, as CoreSlot.runWhenReady does. */
    public static void runOnMain(Runnable task) {
        // Tasks are posted rather than run inline, so none of them runs until the main looper is
        // idled.
        new Handler(Looper.getMainLooper()).post(task);
    }

    /** The host's ack listener: keeps every bundle it hears. */
    public static class Acks {
        /**
         * Bundles stay in arrival order, because tests read them by index.
         */
        final List<Bundle> heard = new ArrayList<>();
        public void onAck(Bundle bundle) { heard.add(bundle); }
    }

    public static class DeviceInfo {
        @JavascriptInterface public String model() { return "tv"; }
    }

    /**
     * Points the native library dir at target/native and writes a one-line bundle into files/js,
     * the directory handed to preload. runOnMain is looked up by reflection, so it must stay
     * public, static and take one Runnable, or getMethod throws NoSuchMethodException.
     */
    private static void preload() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String natives = new File("target/native").getAbsolutePath();
        app.getApplicationInfo().nativeLibraryDir = natives;
        File jsDir = new File(app.getFilesDir(), "js");
        jsDir.mkdirs();
        try (FileWriter w = new FileWriter(new File(jsDir, "jsview.index.bundle.js"))) {
            w.write("/* bundle */");
        }
        JsViewCore.preload(app, JsViewCoreTest.class.getMethod("runOnMain", Runnable.class),
                app.getCacheDir().getAbsolutePath(), null, null, jsDir.getAbsolutePath(), 9226);
    }

    /**
     * Reaches two private fields by reflection, so renaming mJSIHelper or engine makes this throw
     * NoSuchFieldException. A handle of 0 means no context is up.
     */
    private static long contextHandle(JsViewCore view) throws Exception {
        Field helper = JsViewCore.class.getDeclaredField("mJSIHelper");
        helper.setAccessible(true);
        Field engine = JSCoreHandler.class.getDeclaredField("engine");
        engine.setAccessible(true);
        return ((JSCoreContext) engine.get(helper.get(view))).getContextHandle();
    }

    /**
     * Scans ids 1 to 9999 and matches the core by identity; a token outside that range makes the
     * test fail here.
     */
    private static int tokenOf(JsViewCore view) {
        for (int i = 1; i < 10000; i++) {
            JsViewToken token = JsViewToken.findById(i);
            if (token != null && token.getCore() == view) return i;
        }
        throw new AssertionError("no token");
    }

    /** Lets the main looper and the engine thread run until the context is up. */
    private static long awaitContext(JsViewCore view) throws Exception {
        // Up to 200 rounds of 10 ms, about two seconds plus idle time. The looper is idled first
        // because context creation reaches the core through runOnMain.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            long handle = contextHandle(view);
            if (handle != 0) return handle;
            Thread.sleep(10);
        }
        throw new AssertionError("no JS context");
    }

    /**
     * The new handle must differ from the old one, because the old context may still be readable
     * until it is torn down.
     */
    private static long awaitNewContext(JsViewCore view, long old) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            long handle = contextHandle(view);
            if (handle != 0 && handle != old) return handle;
            Thread.sleep(10);
        }
        throw new AssertionError("no new JS context");
    }

    /** The host's screenshot receiver. */
    public static class Shots {
        final List<String> got = new ArrayList<>();
        /**
         * Records "WxH:capacity". A 4x2 surface gives capacity 8, one int per pixel.
         */
        public void onShot(int width, int height, IntBuffer pixels) { got.add(width + "x" + height + ":" + pixels.capacity()); }
    }

    /**
     * One reply object is shared by every call, so call returns its data at once. Reading reply
     * itself later would give the latest call's result.
     */
    private final Argument reply = new Argument();

    private Object call(long ctx, long object, String className, String method, Object... args) {
        // Every dispatch must return 0, and the method name becomes the failure message. No
        // arguments are passed as null, not as an empty array.
        assertEquals(method, 0, AbstractLayer.Extra.PlatformDispatch(ctx, object, className, method,
                args.length == 0 ? null : args, reply));
        return reply.data;
    }

    /** The bundle's start: the enhance objects, then RuntimeUtils links them to the view. */
    private void linkAsBundle(long ctx, JsViewCore view) {
        JSIManager jsi = JSIManager.getInstance();
        call(ctx, 1, "JSIEngineContext", "onPlatformCreate");
        call(ctx, 2, "JSIEnhanceContext", "onPlatformCreate", (Object) jsi.getExtra(ctx, 1));
        call(ctx, 3, "JSIMessageSubject", "onPlatformCreate", jsi.getExtra(ctx, 2), new Function(90));
        call(ctx, 4, "JSIIntfManager", "onPlatformCreate", (Object) jsi.getExtra(ctx, 2));
        call(ctx, 5, "DynamicConfig", "onPlatformCreate");
        call(ctx, 6, "JSIExtraTimer", "onPlatformCreate", new Function(91));
        call(ctx, 7, "RuntimeUtils", "onPlatformCreate");
        // The view's token ties this RuntimeUtils object to this view.
        call(ctx, 7, "RuntimeUtils", "performLinkingJsiEnhance", tokenOf(view),
                jsi.getExtra(ctx, 2), jsi.getExtra(ctx, 5), jsi.getExtra(ctx, 6));
    }

    // preload finds the engine library in the app's native library dir, loads the renderer and
    // sets the engine up; the host then reads the core's revision.
    @Test
    public void preloadLoadsBothLibrariesAndInitialisesTheEngine() throws Exception {
        preload();
        assertEquals("810883", JsViewCore.getCoreVersion());
        // A call into the renderer library answers, which shows that library was loaded.
        assertEquals(42, NativeBridge.NativeSample(41));
        JSCoreContext context = new JSCoreContext();
        // create returns 0 when the context comes up.
        assertEquals(0, context.create(9600, "Jsv-0-60"));
        call(context.getContextHandle(), 1, "RuntimeUtils", "onPlatformCreate");
        call(context.getContextHandle(), 2, "DynamicConfig", "onPlatformCreate");
        context.destroy();
    }

    // A view built as CoreSlot builds it runs a JS context on its own thread; the bundle links
    // to it and reads its homepage and Java APIs, keys go to the script, an unhandled back and a
    // reload reach the host's ack listeners, a screenshot comes back after a frame, and detaching
    // the view ends the context.
    @Test
    public void viewRunsAJsContextForTheBundleAndTheHost() throws Exception {
        preload();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JsViewCore view = JsViewCore.class.getConstructor(android.content.Context.class, android.util.AttributeSet.class)
                .newInstance(activity, null);
        activity.setContentView(view);
        view.addJavascriptInterface(new DeviceInfo(), "jDevice");
        Acks contextAcks = new Acks();
        Acks backAcks = new Acks();
        Method onAck = Acks.class.getMethod("onAck", Bundle.class);
        view.addAckEventListener(EventTypes.JS_CONTEXT_PRIORITY, EventTypes.JS_CONTEXT_EVENT, "", contextAcks, onAck);
        view.addAckEventListener(EventTypes.BACK_KEY_PRIORITY, EventTypes.BACK_KEY_EVENT, "*", backAcks, onAck);
        List<String> done = new ArrayList<>();

        view.loadUrl("file:///sdcard/app/main.jsv", () -> done.add("first frame"));
        long ctx = awaitContext(view);
        // The engine runs on its own thread, named with the prefix "jsc-thread-".
        assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("jsc-thread-")));
        // Before the bundle links up, a back key goes straight to the host as unhandled.
        assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("keyDown", backAcks.heard.get(0).getString("comment"));
        linkAsBundle(ctx, view);

        JSONObject homepage = new JSONObject((String) call(ctx, 7, "RuntimeUtils", "getHomepagePath"));
        assertEquals("file:///sdcard/app/main.jsv", homepage.getString("url"));
        assertFalse(homepage.getBoolean("isRemote"));
        String[] model = (String[]) call(ctx, 4, "JSIIntfManager", "nativeCallSyncApi", "jDevice_model", "[]", new Object[0]);
        assertEquals("tv", model[1]);

        // Maps Android key code 19, DPAD_UP, to 38, the DOM keyCode for ArrowUp. A mapped key is
        // consumed, and the unmapped DPAD_DOWN is not.
        call(ctx, 5, "DynamicConfig", "addKeysMap", "{\"19\":38}");
        assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
        assertFalse(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));
        // The ack reaches the listener through the main looper, which is why the looper is idled
        // before checking.
        call(ctx, 7, "RuntimeUtils", "notifyUnhandledBack", 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, backAcks.heard.size());
        assertEquals("backKey", backAcks.heard.get(1).getString("reason"));
        assertEquals("keyDown", backAcks.heard.get(1).getString("comment"));

        view.evaluateJavascript("app.start()");
        view.emitEvent("onHostEvent", null, null);
        view.toggleViewVisible(ViewGroup.GONE);
        assertEquals(ViewGroup.GONE, view.getVisibility());
        view.toggleViewVisible(ViewGroup.VISIBLE);

        // The renderer's GL thread: the surface comes up and one frame is drawn.
        Shots shots = new Shots();
        view.screenShot(shots, Shots.class.getMethod("onShot", int.class, int.class, IntBuffer.class));
        ForgeCanvas canvas = view.getCanvas();
        // Every GL call answers null. A GL method with a primitive return type called by the
        // canvas would throw NullPointerException from this proxy.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
                (proxy, method, args) -> null);
        canvas.onSurfaceCreated(gl, null);
        canvas.onSurfaceChanged(gl, 4, 2);
        canvas.onDrawFrame(gl);
        // One drawn frame serves the pending screenshot: the 4x2 surface gives 8 pixels.
        assertEquals(List.of("4x2:8"), shots.got);
        // The loadUrl callback fires once, after the first frame.
        assertEquals(List.of("first frame"), done);

        view.reload();
        assertTrue(awaitNewContext(view, ctx) != 0);
        // A reload tells the context listener "reset", with a context id of at least 100.
        assertEquals("reset", contextAcks.heard.get(0).getString("act"));
        assertTrue(contextAcks.heard.get(0).getInt("contextId") >= 100);

        // Replacing the content view detaches the core, and its context handle must fall back to
        // 0.
        activity.setContentView(new android.widget.FrameLayout(activity));
        for (int i = 0; i < 200 && contextHandle(view) != 0; i++) Thread.sleep(10);
        assertEquals(0, contextHandle(view));
    }

    // The bundle's cached scripts are checked against the md5 in their name, or in the header of a
    // main.jsv, whose app keys (none here) and the script's app name make the app config ready;
    // the page history hands a page back once; authority rules mark URLs invalid.
    @Test
    public void runtimeServicesCheckScriptsKeepPagesAndApplyAuthorityRules() throws Exception {
        preload();
        String body = "var app = 1;";
        String md5 = Md5Util.md5(body);
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        // Port 0 lets the system pick a free port. A path containing "main.jsv." gets the md5 in a
        // header comment; every other path gets the bare body.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] bytes = (path.contains("main.jsv.") ? "/*jsvmd5:" + md5 + "*/" + body : body).getBytes();
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            JsViewCore view = new JsViewCore(activity, null);
            activity.setContentView(view);
            view.loadUrl("file:///sdcard/app/main.jsv", null);
            long ctx = awaitContext(view);
            linkAsBundle(ctx, view);
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

            // A name carrying the first 8 hex digits of the body's md5 is accepted and cached.
            String chunk = (String) call(ctx, 7, "RuntimeUtils", "getJsvCachedPath", base + "a.jsv." + md5.substring(0, 8) + ".js");
            assertEquals(body, new String(java.nio.file.Files.readAllBytes(new File(chunk).toPath())));
            // A name whose digits don't match, or that carries no digits at all, gives null.
            assertEquals(null, call(ctx, 7, "RuntimeUtils", "getJsvCachedPath", base + "b.jsv.0bad0bad.js"));
            assertEquals(null, call(ctx, 7, "RuntimeUtils", "getJsvCachedPath", base + "c.js"));
            List<String> configured = new ArrayList<>();
            // The callback waits until main.jsv is cached and notifyAppName has arrived on the
            // main looper.
            view.prepareAppConfig(() -> configured.add("ready"));
            assertTrue(new File((String) call(ctx, 7, "RuntimeUtils", "getJsvCachedPath", base + "main.jsv.1.js")).exists());
            call(ctx, 7, "RuntimeUtils", "notifyAppName", "Game");
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(List.of("ready"), configured);
            Bundle config = new Bundle();
            view.getAppConfig(config);
            assertEquals("Game", config.getString("AppName"));
            // With no app keys the signature list is empty, not missing.
            assertEquals(0, config.getStringArrayList("Signature").size());

            call(ctx, 7, "RuntimeUtils", "savePageInfo", "home", "{\"focus\":3}");
            assertEquals(null, call(ctx, 7, "RuntimeUtils", "getPageInfo", "detail"));
            assertEquals("{\"focus\":3}", call(ctx, 7, "RuntimeUtils", "getPageInfo", "home"));
            // getPageInfo hands an entry back once and then drops it.
            assertEquals(null, call(ctx, 7, "RuntimeUtils", "getPageInfo", "home"));

            // A URL containing both "ads" and "track" is invalid; one with "ads" alone is not.
            view.saveAuthorityData("success", new org.json.JSONArray("[[\"ads\",\"track\"]]"));
            assertEquals(true, call(ctx, 7, "RuntimeUtils", "isInvalidUrl", "http://cdn/ads/track.js"));
            assertEquals(false, call(ctx, 7, "RuntimeUtils", "isInvalidUrl", "http://cdn/ads/img.png"));
            // The view is detached while the server is still up.
            activity.setContentView(new android.widget.FrameLayout(activity));
        } finally {
            server.stop(0);
        }
    }
}
