package com.solvetra.jsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.solvetra.jsi.AbstractLayer.AbstractLayer;
import com.solvetra.jsi.AbstractLayer.AbstractLayer.Extra.Argument;
import com.solvetra.jsi.AbstractLayer.AbstractLayer.Extra.Function;
import com.solvetra.jsi.JSIExtra.JSIExtraTimer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class JSIManagerTest {
    /** A timer as scripts create it, noting each call it makes back into the script. */
    public static class NotingTimer extends JSIExtraTimer {
        /**
         * Static because the engine creates the timer itself by class name, so the test never
         * holds the instance; copy-on-write because ticks may be noted on another thread while the
         * test polls and reads the list. Each test must clear it first.
         */
        static final List<String> calls = new CopyOnWriteArrayList<>();

        @Override
        protected int callFunction(Function function, Object[] argv, int action) {
            // Each entry is "handle:first:second". The timer test expects "77:<timer id>:true", so
            // the first argument is the timer id and the second says whether this is the last
            // tick.
            calls.add(function.handle + ":" + argv[0] + ":" + argv[1]);
            // Hands on to the real timer so the tick still reaches the script.
            return super.callFunction(function, argv, action);
        }
    }

    private JSCoreContext context;

    @Before
    public void startEngine() {
        // The engine library is found where the installer puts it: the app's native library dir.
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
        NativeBootstrap.loadV8Library(app, null);
        NativeBootstrap.initialize(app, app.getFilesDir().getAbsolutePath(), null, null);
        // Registered before the context is made, because the context declares the registered
        // classes when it is created.
        JSIManager.getInstance().registerClass(NotingTimer.class);
        context = new JSCoreContext();
    }

    @After
    public void stopEngine() {
        // Each test makes its own context, so each test must destroy it here.
        context.destroy();
    }

    private int call(long objectHandle, String className, String method, Argument reply, Object... args) {
        // Like the engine, a call without arguments hands over null.
        return AbstractLayer.Extra.PlatformDispatch(context.getContextHandle(), objectHandle, className, method,
                args.length == 0 ? null : args, reply);
    }

    // The engine declares the registered classes when it makes a context; scripts then create
    // objects by class name, call their methods and destroy them through dispatch.
    @Test
    public void contextDeclaresClassesAndDispatchCreatesCallsAndDestroysObjects() {
        // 0 means success. Each test uses its own id and name.
        assertEquals(0, context.create(9226, "Jsv-0-0"));
        long ctx = context.getContextHandle();
        assertNotEquals(0, ctx);
        assertNotEquals(0, context.getV8ContextHandle());

        Argument reply = new Argument();
        // The handle 5 is picked by the caller, as a script would pick it. The manager then finds
        // the object under the pair (context, 5).
        assertEquals(0, call(5, "JSIExtraXMLHttpRequest", "onPlatformCreate", reply));
        assertTrue(JSIManager.getInstance().getExtra(ctx, 5) instanceof com.solvetra.jsi.JSIExtra.JSIExtraXMLHttpRequest);
        assertEquals(0, call(5, "JSIExtraXMLHttpRequest", "onPlatformDestroy", reply));
        assertNull(JSIManager.getInstance().getExtra(ctx, 5));

    }

    // setTimer answers an id and the tick (a one-shot one says it is the last) reaches the script's
    // function; a cleared timer stays quiet.
    @Test
    public void timerTicksReachTheScriptUntilCleared() throws Exception {
        context.create(9227, "Jsv-0-1");
        Argument reply = new Argument();
        NotingTimer.calls.clear();
        assertEquals(0, call(9, "NotingTimer", "onPlatformCreate", reply, new Function(77)));
        assertEquals(0, call(9, "NotingTimer", "onPlatformSetTimer", reply, 20, false));
        // The same Argument is reused, so the new timer id is read before the next call overwrites
        // reply.data.
        int once = (Integer) reply.data;
        assertEquals(0, call(9, "NotingTimer", "onPlatformSetTimer", reply, 20, true));
        int repeating = (Integer) reply.data;
        // The repeating timer is cleared before any tick, so only the one-shot timer should be
        // heard.
        assertEquals(0, call(9, "NotingTimer", "onPlatformClearTimer", reply, repeating));
        // Waits up to 100 rounds for the first tick, moving both the Robolectric clock and real
        // time forward by 5 ms each round.
        for (int i = 0; i < 100 && NotingTimer.calls.isEmpty(); i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(5));
            Thread.sleep(5);
        }
        // Another 100 ms covers five 20 ms periods, so a repeating timer still running would show
        // up as extra entries.
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        Thread.sleep(50);
        assertEquals("[77:" + once + ":true]", NotingTimer.calls.toString());
        assertEquals(0, call(9, "NotingTimer", "onPlatformDestroy", reply));
    }

    // Unknown classes, methods not exposed to scripts and unknown objects answer error codes.
    @Test
    public void unknownClassesMethodsAndObjectsAnswerErrorCodes() {
        context.create(9228, "Jsv-0-2");
        Argument reply = new Argument();
        assertEquals(0, call(3, "JSIExtraTimer", "onPlatformCreate", reply, new Function(1)));
        // The object exists, but this method is not exposed to scripts.
        assertEquals(AbstractLayer.ErrCode.FunctionNotFound, call(3, "JSIExtraTimer", "getTimer", reply));
        // Right class, but handle 4 was never created.
        assertEquals(AbstractLayer.ErrCode.NotFound, call(4, "JSIExtraTimer", "onPlatformSetTimer", reply, 1, false));
        assertEquals(AbstractLayer.ErrCode.ClassNotFound, call(6, "NoSuchClass", "onPlatformCreate", reply));
        // The result is not checked; this call only cleans up.
        call(3, "JSIExtraTimer", "onPlatformDestroy", reply);
    }
}
