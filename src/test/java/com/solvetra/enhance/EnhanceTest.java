package com.solvetra.enhance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaFormat;
import android.os.Looper;

import com.solvetra.jsi.AbstractLayer.AbstractLayer;
import com.solvetra.jsi.AbstractLayer.AbstractLayer.Extra.Argument;
import com.solvetra.jsi.AbstractLayer.AbstractLayer.Extra.Function;
import com.solvetra.jsi.HandleRegistry;
import com.solvetra.jsi.JSCoreContext;
import com.solvetra.jsi.JSIExtra.JSIEngineContext;
import com.solvetra.jsi.JSIManager;
import com.solvetra.jsi.NativeBootstrap;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.media.DownloadManagerProxy;
import app.media.MediaPlayerControl;

@RunWith(RobolectricTestRunner.class)
public class EnhanceTest {
    /** Calls the objects make back into the script, as "function-handle:args". */
    static final List<String> calls = new CopyOnWriteArrayList<>();

    /**
     * Returns 0 as the callFunction result, so no script function is ever run.
     */
    static int note(Function function, Object[] argv) {
        calls.add(function.handle + ":" + (argv == null ? "[]" : Arrays.deepToString(argv)));
        return 0;
    }

    /**
     * These are registered and dispatched by these class names, so the names used in call() must
     * match.
     */
    public static class NotingMedia extends JSIMedia {
        @Override
        protected int callFunction(Function function, Object[] argv, int action) {
            return note(function, argv);
        }
    }

    public static class NotingSoundPool extends JSISoundPool {
        @Override
        protected int callFunction(Function function, Object[] argv, int action) {
            return note(function, argv);
        }
    }

    public static class NotingBackgroundTask extends JSIBackgroundTask {
        @Override
        protected int callFunction(Function function, Object[] argv, int action) {
            return note(function, argv);
        }
    }

    private Application app;
    private JSCoreContext context;
    private JSIEnhanceContext enhance;
    private final Argument reply = new Argument();

    @Before
    public void startEngine() {
        app = RuntimeEnvironment.getApplication();
        // Points native loading at the library in the build output.
        app.getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
        NativeBootstrap.loadV8Library(app, null);
        JSCoreHandler.initEngineWithPaths(app, app.getFilesDir().getAbsolutePath(), null, null);
        // Every class must be registered before dispatch can create objects of it by name.
        for (Class<? extends com.solvetra.jsi.JSIExtra.JSIExtraBase> c : List.of(JSIEngineContext.class,
                JSIEnhanceContext.class, JSILocalStorage.class, NotingMedia.class, NotingSoundPool.class,
                NotingBackgroundTask.class)) {
            JSIManager.getInstance().registerClass(c);
        }
        context = new JSCoreContext();
        context.create(9500, "Jsv-0-50");
        // As the bundle does: an engine context, the enhance context over it, then the Java side
        // (RuntimeUtils.performLinkingJsiEnhance, JsViewCore.setJSIEnhanceContext) fills them in.
        call(1, "JSIEngineContext", "onPlatformCreate");
        // The enhance context is built over the engine context at handle 1, so handle 1 must be
        // created first.
        enhance = (JSIEnhanceContext) create(2, "JSIEnhanceContext", JSIManager.getInstance().getExtra(ctx(), 1));
        enhance.setContext(app);
        enhance.setObserver(new DownloadManagerProxy(app));
        // Drops anything setup produced so tests can index calls from 0.
        calls.clear();
    }

    @After
    public void stopEngine() {
        context.destroy();
    }

    private long ctx() {
        return context.getContextHandle();
    }

    /**
     * An empty argument list goes to dispatch as null, not as an empty array. The reply object is
     * shared and overwritten on each call.
     */
    private int call(long object, String className, String method, Object... args) {
        return AbstractLayer.Extra.PlatformDispatch(ctx(), object, className, method,
                args.length == 0 ? null : args, reply);
    }

    private Object create(long object, String className, Object... args) {
        // Creation must answer 0; the object is then taken back from the manager under the same
        // handle.
        assertEquals(0, call(object, className, "onPlatformCreate", args));
        return JSIManager.getInstance().getExtra(ctx(), object);
    }

    /**
     * Pumps the main looper and sleeps, up to 500 rounds of about 10 ms, because callbacks come
     * both from main-thread posts and from worker threads.
     */
    private static void idleUntil(int count) throws InterruptedException {
        for (int i = 0; i < 500 && calls.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(calls.toString(), calls.size() >= count);
    }

    // localStorage keeps items per domain; a missing key answers the script's marker.
    @Test
    public void localStorageKeepsItemsPerDomain() throws Exception {
        create(3, "JSILocalStorage", enhance);
        // Clears first so the sync below sees exactly one item.
        call(3, "JSILocalStorage", "nativeClear");
        call(3, "JSILocalStorage", "nativeSetItem", "theme", "dark");
        call(3, "JSILocalStorage", "nativeGetItem", "theme");
        assertEquals("dark", reply.data);
        call(3, "JSILocalStorage", "nativeGetItem", "lang");
        // A missing key answers the marker string, not null.
        assertEquals("---NO-FOUND---", reply.data);

        call(3, "JSILocalStorage", "nativeSetDomain", "game.app");
        call(3, "JSILocalStorage", "nativeGetItem", "theme");
        assertEquals("---NO-FOUND---", reply.data);
        // "theme" was stored under "_Default_", the domain in effect before game.app was set.
        call(3, "JSILocalStorage", "nativeSetDomain", "_Default_");
        call(3, "JSILocalStorage", "nativeSyncProperty");
        JSONArray items = new JSONArray((String) reply.data);
        assertEquals(1, items.length());
        assertTrue(items.get(0).toString(), items.get(0).toString().contains("dark"));

        call(3, "JSILocalStorage", "nativeRemoveItem", "theme");
        call(3, "JSILocalStorage", "nativeGetItem", "theme");
        assertEquals("---NO-FOUND---", reply.data);
    }

    // Main-thread work asked for on the main thread runs at once; while suspended (warm-up) it
    // waits and runs in order on resume.
    @Test
    public void mainThreadWorkRunsAtOnceOrWaitsWhileSuspended() {
        List<String> ran = new ArrayList<>();
        // Posted from the main thread, so it runs before postToMain returns.
        enhance.postToMain(() -> ran.add("now"));
        assertEquals(List.of("now"), ran);

        enhance.setSuspended(true);
        enhance.postToMain(() -> ran.add("a"));
        enhance.postToMain(() -> ran.add("b"));
        // While suspended, idling the looper runs nothing.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("now"), ran);
        enhance.setSuspended(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("now", "a", "b"), ran);
    }

    // A media element plays its src and reports the player's events to the script; releasing it
    // frees its handle.
    @Test
    public void mediaElementReportsPlayerEventsAndReleasesItsHandle() throws Exception {
        String src = "file:///sdcard/clip.mp4";
        // Without media info for this source, the shadow player has nothing to load.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(src), new ShadowMediaPlayer.MediaInfo(30000, 0));
        JSIMedia media = (JSIMedia) create(4, "NotingMedia", enhance, new Function(21), 0L, true, false, "video");
        call(4, "NotingMedia", "mediaHandler");
        // The handle comes back as an Integer and is widened to long for HandleRegistry.
        long handle = (Integer) reply.data;
        MediaPlayerControl player = HandleRegistry.lookup(handle, MediaPlayerControl.class);
        assertTrue(player != null);

        call(4, "NotingMedia", "onPlatformSetProperty", "src", src);
        // onLoadStart is reported during the src set itself; onLoad arrives later from the player.
        assertTrue(calls.toString(), calls.get(0).startsWith("21:[onLoadStart"));
        idleUntil(2);
        assertTrue(calls.toString(), calls.toString().contains("21:[onLoad, "));

        call(4, "NotingMedia", "onReleaseResource");
        assertNull(HandleRegistry.lookup(handle, MediaPlayerControl.class));
        // Releasing frees the player's handle but leaves the element registered at handle 4.
        assertSame(media, JSIManager.getInstance().getExtra(ctx(), 4));
    }

    // The sound pool loads a clip, tells the script its sample id, plays it, and reports a
    // missing file as failed.
    @Test
    public void soundPoolLoadsClipsAndPlaysThem() throws Exception {
        // The decoder copies input to output unchanged, enough for the pool to finish a load.
        ShadowMediaCodec.addDecoder("audio/mpeg", new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", 8000, 1);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/sdcard/ding.mp3"), format, new byte[1600]);
        try {
            create(5, "NotingSoundPool", enhance, 2);
            shadowOf(Looper.getMainLooper()).idle();
            call(5, "NotingSoundPool", "load", "/sdcard/ding.mp3", app.getCacheDir().getAbsolutePath(), 1, new Function(31));
            idleUntil(1);
            // The first load reports sample id 1 with status 0.
            assertEquals("31:[1, 0]", calls.get(0));
            call(5, "NotingSoundPool", "play", 1, 1.0f, 1.0f, 1, 0, 1.0f);
            // A successful play answers a positive stream id.
            assertTrue((Integer) reply.data > 0);

            call(5, "NotingSoundPool", "load", "/sdcard/none.mp3", app.getCacheDir().getAbsolutePath(), 1, new Function(32));
            idleUntil(2);
            // A failed load still uses up the next id, 2, and reports status -1.
            assertEquals("32:[2, -1]", calls.get(1));
            call(5, "NotingSoundPool", "release");
        } finally {
            // The codec registry is static, so it is cleared even when an assertion fails.
            ShadowMediaCodec.clearCodecs();
        }
    }

    // Background timers tick on their own thread; a cleared one stays quiet.
    @Test
    public void backgroundTimersTickUntilCleared() throws Exception {
        create(6, "NotingBackgroundTask", enhance, new Function(41));
        // A repeating 30 ms timer and a one-shot 20 ms timer; each reply holds its timer id.
        call(6, "NotingBackgroundTask", "onPlatformSetTimer", 30, true);
        int repeating = (Integer) reply.data;
        call(6, "NotingBackgroundTask", "onPlatformSetTimer", 20, false);
        int once = (Integer) reply.data;
        // Advances the shadow clock in 5 ms steps and sleeps so the timer thread can run, up to
        // 100 rounds.
        for (int i = 0; i < 100 && calls.size() < 2; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(5));
            Thread.sleep(5);
        }
        call(6, "NotingBackgroundTask", "onPlatformClearTimer", repeating);
        // After the clear, 200 more ms must add no callbacks.
        int heard = calls.size();
        ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        Thread.sleep(50);
        assertEquals(heard, calls.size());
        // Each tick reports its timer id and whether it repeats.
        assertTrue(calls.toString(), calls.contains("41:[" + once + ", false]"));
        assertTrue(calls.toString(), calls.contains("41:[" + repeating + ", true]"));
        call(6, "NotingBackgroundTask", "onPlatformDestroy");
    }
}
