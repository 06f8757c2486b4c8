package com.solvetra.jsi.JSIExtra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.solvetra.jsi.AbstractLayer.AbstractLayer;
import com.solvetra.jsi.AbstractLayer.AbstractLayer.Extra.Argument;
import com.solvetra.jsi.AbstractLayer.AbstractLayer.Extra.Function;
import com.solvetra.jsi.JSCoreContext;
import com.solvetra.jsi.JSIManager;
import com.solvetra.jsi.NativeBootstrap;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class JSIExtraTest {
    /** Calls the objects make back into the script, as "function-handle:args". */
    static final List<String> calls = new CopyOnWriteArrayList<>();

    static void note(Function function, Object[] argv) {
        calls.add(function.handle + ":" + (argv == null ? "[]" : Arrays.deepToString(argv)));
    }

    /**
     * Records the call, then calls super, so the real script callback still runs.
     */
    public static class NotingXhr extends JSIExtraXMLHttpRequest {
        @Override
        protected int callFunction(Function function, Object[] argv, int action) {
            note(function, argv);
            return super.callFunction(function, argv, action);
        }
    }

    public static class NotingIdb extends JSIExtraIDBDatabase {
        @Override
        protected int callFunction(Function function, Object[] argv, int action) {
            note(function, argv);
            return super.callFunction(function, argv, action);
        }
    }

    private JSCoreContext context;
    private final Argument reply = new Argument();

    @Before
    public void startEngine() {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
        NativeBootstrap.loadV8Library(app, null);
        NativeBootstrap.initialize(app, app.getFilesDir().getAbsolutePath(), null, null);
        JSIManager.getInstance().registerClass(NotingXhr.class);
        JSIManager.getInstance().registerClass(NotingIdb.class);
        context = new JSCoreContext();
        context.create(9300, "Jsv-0-9");
        calls.clear();
    }

    @After
    public void stopEngine() {
        context.destroy();
    }

    private int call(long object, String className, String method, Object... args) {
        return AbstractLayer.Extra.PlatformDispatch(context.getContextHandle(), object, className, method,
                args.length == 0 ? null : args, reply);
    }

    /**
     * Waits up to about 5 s without asserting; a following get fails if the callbacks never came.
     */
    private static void awaitCalls(int count) throws InterruptedException {
        for (int i = 0; i < 500 && calls.size() < count; i++) {
            Thread.sleep(10);
        }
    }

    // A script's XMLHttpRequest goes out with its method, headers and body, and the response
    // (status, reason, headers, text) comes back to the script's function.
    @Test
    public void xhrSendsTheRequestAndHandsTheResponseToTheScript() throws Exception {
        // Port 0 takes any free port on loopback.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            // Echoes method, X-App header and body, so one response string shows all three
            // arrived.
            byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-App") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(201, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            assertEquals(0, call(1, "NotingXhr", "onPlatformCreate"));
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
            // The method is sent lowercase and arrives as POST; the headers go in as a JSON object
            // string.
            assertEquals(0, call(1, "NotingXhr", "sendString", url, "post", "{\"X-App\":\"mini\"}", "hello", 5000,
                    true, 0, new Function(42)));
            // The send call answers 0 in reply.data when it is accepted.
            assertEquals(0, (int) (Integer) reply.data);
            awaitCalls(1);
            String response = calls.get(0);
            // The callback receives status, reason phrase, headers, then body text.
            assertTrue(response, response.startsWith("42:[201, Created, {"));
            assertTrue(response, response.endsWith("POST mini hello]"));
            call(1, "NotingXhr", "onPlatformDestroy");
        } finally {
            server.stop(0);
        }
    }

    // IndexedDB: opening reports the upgrade and the schema, stores are made synchronously, and
    // writes outside a transaction come back as errors.
    @Test
    public void indexedDbOpensMakesStoresAndWritesInTransactions() throws Exception {
        // Opening a new database at version 1 reports upgradeneeded, then success with the schema.
        assertEquals(0, call(2, "NotingIdb", "onPlatformCreate", "books_db", 1, new Function(5)));
        awaitCalls(2);
        assertEquals("5:[upgradeneeded]", calls.get(0));
        assertTrue(calls.get(1), calls.get(1).startsWith("5:[success, {"));

        // Creating a store is synchronous: the result is already in reply.data.
        assertEquals(0, call(2, "NotingIdb", "createObjectStore", "books", "id", false));
        assertEquals(0, (int) (Integer) reply.data);
        // Arguments after the store are the key path, the key and then field/value pairs. Outside
        // a transaction this reports OutOfTransactionError.
        call(2, "NotingIdb", "setObject", new Function(6), true, "books", "id", "b1", "id", "b1", "title", "Tale");
        call(2, "NotingIdb", "beginTransaction");
        call(2, "NotingIdb", "setObject", new Function(7), true, "books", "id", "b1", "id", "b1", "title", "Tale");
        call(2, "NotingIdb", "endTransaction");
        awaitCalls(4);
        assertTrue(calls.get(2), calls.get(2).startsWith("6:[error, OutOfTransactionError"));
        // Inside a transaction the write succeeds and reports its key.
        assertEquals("7:[success, b1]", calls.get(3));
        // A record whose last value is null is written too.
        call(2, "NotingIdb", "beginTransaction");
        assertEquals(0, call(2, "NotingIdb", "setObject", new Function(8), true, "books", "id", "b2", "id", "b2", "title", null));
        call(2, "NotingIdb", "endTransaction");
        awaitCalls(5);
        assertEquals("8:[success, b2]", calls.get(4));

        assertEquals(0, call(2, "NotingIdb", "deleteObjectStore", "books"));
        assertEquals(0, (int) (Integer) reply.data);
        // Deleting the database leaves no books_db behind for a later open.
        assertEquals(0, call(2, "NotingIdb", "onPlatformDeleteDatabase", "books_db"));
        assertEquals(0, (int) (Integer) reply.data);
    }
}
