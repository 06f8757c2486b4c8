package com.solvetra.enhance.JavaInterfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.webkit.JavascriptInterface;

import com.solvetra.enhance.JSCoreHandler;
import com.solvetra.enhance.JSIEnhanceContext;
import com.solvetra.enhance.JSIMessageSubject;
import com.solvetra.enhance.JsDataTempStorage;
import com.solvetra.jsi.AbstractLayer.AbstractLayer;
import com.solvetra.jsi.AbstractLayer.AbstractLayer.Extra.Argument;
import com.solvetra.jsi.AbstractLayer.AbstractLayer.Extra.Function;
import com.solvetra.jsi.JSCoreContext;
import com.solvetra.jsi.JSIExtra.JSIEngineContext;
import com.solvetra.jsi.JSIManager;
import com.solvetra.jsi.NativeBootstrap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApiManagerTest {
    /**
     * The two add overloads share one name and differ in arity. later and fail take a JsPromise,
     * filled from a trailing id in the JSON arguments.
     */
    public static class Calc {
        @JavascriptInterface public int add(int a, int b) { return a + b; }
        @JavascriptInterface public int add(int a) { return a; }
        @JavascriptInterface public long millis(long seconds) { return seconds * 1000L; }
        @JavascriptInterface public String echo(String text) { return text; }
        @JavascriptInterface public void later(String value, JsPromise promise) { promise.resolve(value); }
        @JavascriptInterface public void fail(JsPromise promise) { promise.reject(7); }
    }

    /** Keeps the acks that would go to the script's "PromiseAck" handler. */
    static class AckSink extends JsPromiseManager {
        final List<JSONObject> acks = new ArrayList<>();

        @Override
        public void sendPromiseAck(String ack) {
            try {
                acks.add(new JSONObject(ack));
            } catch (Exception e) {
                throw new AssertionError(ack, e);
            }
        }
    }

    private static ApiManager managerFor(Object target, String name, JsPromiseManager promises) {
        ApiManager manager = new ApiManager(promises);
        for (java.lang.reflect.Method m : target.getClass().getMethods()) {
            if (m.isAnnotationPresent(JavascriptInterface.class)) {
                manager.addMethod(name + "_" + m.getName(), new ApiMethod(name, target, m));
            }
        }
        manager.confirmAllMethods();
        return manager;
    }

    // The script takes the confirmed table as one eval script and calls methods by name with JSON
    // arguments; overloads go by argument count, and strings come back out of band.
    @Test
    public void staticApisAreOfferedAsScriptAndCalledByName() throws Exception {
        ApiManager manager = managerFor(new Calc(), "jCalc", new JsPromiseManager());
        List<String> scripts = new ArrayList<>();
        manager.takeConfirmedApis(scripts::add);
        assertEquals(1, scripts.size());
        // The script assigns a class whose static methods call n with the key, a promise flag
        // (true for later) and the arguments.
        assertTrue(scripts.get(0), scripts.get(0).startsWith("((m,n)=>{m.jCalc=class{"));
        assertTrue(scripts.get(0).contains("static later(){return n(\"jCalc_later\",true,...arguments)}"));

        // Slot 0 of the answer is the JSON status with the return value as "ret".
        assertEquals("{\"status\":\"OK\",\"ret\":5}", manager.callApi("jCalc_add", "[2,3]", null)[0]);
        assertEquals("{\"status\":\"OK\",\"ret\":4}", manager.callApi("jCalc_add", "[4]", null)[0]);
        // A long result survives the trip: 3 seconds gives 3000.
        assertEquals("{\"status\":\"OK\",\"ret\":3000}", manager.callApi("jCalc_millis", "[3]", null)[0]);
        String[] echoed = manager.callApi("jCalc_echo", "[\"~`!\"]", new Object[]{"big text"});
        assertEquals("{\"status\":\"OK\",\"ret\":\"~`#\"}", echoed[0]);
        // Slot 1 carries the out-of-band value passed in.
        assertEquals("big text", echoed[1]);
    }

    @Test
    public void badCallsAnswerAStatusInsteadOfThrowing() throws Exception {
        ApiManager manager = managerFor(new Calc(), "jCalc", new JsPromiseManager());
        // Each bad call answers a status text, quoted as the code spells it: unknown name, wrong
        // argument count, wrong argument type, arguments that are not JSON.
        assertTrue(manager.callApi("jCalc_nope", "[]", null)[0].contains("Function name doesn't exit"));
        assertTrue(manager.callApi("jCalc_add", "[1,2,3]", null)[0].contains("with 3 params"));
        assertTrue(manager.callApi("jCalc_add", "[\"x\",2]", null)[0].contains("Params' type error"));
        assertTrue(manager.callApi("jCalc_add", "not json", null)[0].contains("not a jsonstring"));
    }

    // A promise parameter settles with an ack naming its id; long values travel through the
    // temporary string store.
    @Test
    public void promisesAckTheirIdAndLongValuesGoThroughTheStringStore() throws Exception {
        AckSink sink = new AckSink();
        ApiManager manager = managerFor(new Calc(), "jCalc", sink);
        JsDataTempStorage store = JsDataTempStorage.getInstance();
        StringBuilder big = new StringBuilder();
        for (int i = 0; i < 300; i++) big.append('x');

        // The last JSON element (11, 12, 13) is the promise id that the ack names.
        manager.callApi("jCalc_later", "[\"short\",11]", null);
        // A 300-character value is too long to inline, so its ack carries a value_id instead of a
        // value.
        manager.callApi("jCalc_later", "[\"" + big + "\",12]", null);
        manager.callApi("jCalc_fail", "[13]", null);

        assertEquals(3, sink.acks.size());
        assertEquals(11, sink.acks.get(0).getInt("id"));
        assertEquals(1, sink.acks.get(0).getInt("status"));
        assertEquals("short", sink.acks.get(0).getString("value"));
        int valueId = sink.acks.get(1).getInt("value_id");
        assertEquals(big.toString(), store.getString(valueId));
        // Reading a stored string removes it; a second read answers "".
        assertEquals("", store.getString(valueId));
        // A reject acks status 0 with the rejected value; a resolve acks status 1.
        assertEquals(0, sink.acks.get(2).getInt("status"));
        assertEquals(7, sink.acks.get(2).getInt("value"));
    }

    // Dynamic APIs are published once the script's message subject exists and stay callable until
    // the table is cleared for the next context.
    @Test
    public void dynamicApisAreCallableOncePublishedUntilCleared() {
        Application app = RuntimeEnvironment.getApplication();
        // The same engine setup as the enhance tests; the message subject needs a live context.
        app.getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
        NativeBootstrap.loadV8Library(app, null);
        JSCoreHandler.initEngineWithPaths(app, app.getFilesDir().getAbsolutePath(), null, null);
        JSIManager.getInstance().registerClass(JSIEngineContext.class);
        JSIManager.getInstance().registerClass(JSIEnhanceContext.class);
        JSIManager.getInstance().registerClass(JSIMessageSubject.class);
        JSCoreContext context = new JSCoreContext();
        context.create(9400, "Jsv-0-40");
        long ctx = context.getContextHandle();
        Argument reply = new Argument();
        AbstractLayer.Extra.PlatformDispatch(ctx, 1, "JSIEngineContext", "onPlatformCreate", null, reply);
        AbstractLayer.Extra.PlatformDispatch(ctx, 2, "JSIEnhanceContext", "onPlatformCreate",
                new Object[]{JSIManager.getInstance().getExtra(ctx, 1)}, reply);
        JSIEnhanceContext enhance = JSIManager.getInstance().getExtra(ctx, 2);
        AbstractLayer.Extra.PlatformDispatch(ctx, 3, "JSIMessageSubject", "onPlatformCreate",
                new Object[]{enhance, new Function(8)}, reply);

        DynamicApiManager dynamic = new DynamicApiManager(new JsPromiseManager());
        // With no message subject set, the interface is not published, so calls report it unknown.
        dynamic.addDynamicInterface(new Calc(), "jEarly");
        assertTrue(dynamic.callApi("jEarly_add", "[1,1]", null)[0].contains("doesn't exit"));

        dynamic.setMessageSubject(enhance.getMessageSubject());
        dynamic.addDynamicInterface(new Calc(), "jDyn");
        assertEquals("{\"status\":\"OK\",\"ret\":2}", dynamic.callApi("jDyn_add", "[1,1]", null)[0]);
        // Clearing the table removes the published methods for the next context.
        dynamic.clearMethods();
        assertTrue(dynamic.callApi("jDyn_add", "[1,1]", null)[0].contains("doesn't exit"));

        // The subject is destroyed before its context.
        AbstractLayer.Extra.PlatformDispatch(ctx, 3, "JSIMessageSubject", "onPlatformDestroy", null, reply);
        context.destroy();
    }
}
