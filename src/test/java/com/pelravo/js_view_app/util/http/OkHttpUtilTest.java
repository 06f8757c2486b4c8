package com.pelravo.js_view_app.util.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import stubs.LocalHttpServer;

@RunWith(RobolectricTestRunner.class)
public class OkHttpUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private LocalHttpServer server;
    private File root;

    @Before
    public void setUp() throws Exception {
        root = tmp.newFolder("www");
        Files.write(new File(root, "a.txt").toPath(), "hello".getBytes("UTF-8"));
        server = new LocalHttpServer(root);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls for up to about 10 s, idling the main looper each round because callbacks are
     * delivered there. A condition still false fails with "timed out".
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Records each callback's result or exception and the looper it ran on, so tests can check
     * which thread delivered it.
     */
    static class Result<T> implements ReqCallBack<T> {
        final List<Object> got = Collections.synchronizedList(new ArrayList<>());
        Looper looper;

        @Override
        public void onSuccess(T result) {
            looper = Looper.myLooper();
            got.add(result);
        }

        @Override
        public void onFail(Exception e) {
            looper = Looper.myLooper();
            got.add(e);
        }
    }

    @Test
    public void getPostAndFormReachTheServerAndAnswerOnTheMainThread() throws Exception {
        Result<String> get = new Result<>();
        OkHttpUtil.getString(server.url() + "/a.txt", get);
        await(() -> !get.got.isEmpty());
        assertEquals("hello", get.got.get(0));
        // Success must be delivered on the main thread.
        assertSame(Looper.getMainLooper(), get.looper);

        Result<String> post = new Result<>();
        OkHttpUtil.postString(server.url() + "/a.txt", "{\"k\":1}", post);
        await(() -> !post.got.isEmpty());
        Map<String, String> form = new LinkedHashMap<>();
        form.put("x", "1");
        Result<String> formResult = new Result<>();
        OkHttpUtil.postForm(server.url() + "/a.txt", form, formResult);
        await(() -> !formResult.got.isEmpty());

        // Waits for all three requests, in the order sent: the GET, the JSON post at index 1, then
        // the form at index 2.
        List<LocalHttpServer.Request> requests = server.await(3, 5000);
        assertEquals("POST", requests.get(1).method);
        assertEquals("{\"k\":1}", requests.get(1).body);
        // Each form entry is encoded as key=value followed by "&", trailing one included: {x=1}
        // gives "x=1&".
        assertEquals("x=1&", requests.get(2).body);
    }

    @Test
    public void aFailingStatusGoesToOnFail() throws Exception {
        Result<String> get = new Result<>();
        // A 404 status reaches onFail, with the code in the exception message.
        OkHttpUtil.getString(server.url() + "/missing", get);
        await(() -> !get.got.isEmpty());
        assertTrue(get.got.get(0) instanceof Exception);
        assertTrue(((Exception) get.got.get(0)).getMessage().contains("404"));
    }

    @Test
    public void downloadWritesTheFileAndReportsTotalThenCurrent() throws Exception {
        // 20000 bytes of i mod 256, so truncation or reordering breaks the byte compare.
        byte[] data = new byte[20000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        Files.write(new File(root, "big.bin").toPath(), data);
        File target = new File(tmp.getRoot(), "big.bin");
        List<long[]> progress = Collections.synchronizedList(new ArrayList<>());
        List<File> done = Collections.synchronizedList(new ArrayList<>());
        OkHttpUtil.downloadFile(server.url() + "/big.bin", target, new ReqProgressCallBack<File>() {
            @Override
            public void onProgress(long total, long current) {
                progress.add(new long[]{total, current});
            }

            @Override
            public void onSuccess(File result) {
                done.add(result);
            }

            @Override
            public void onFail(Exception e) {
                throw new AssertionError(e);
            }
        });
        await(() -> !done.isEmpty());
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
        // The first progress call already knows the total (20000) with current below it. The last
        // one reports current equal to the total.
        assertEquals(20000, progress.get(0)[0]);
        assertTrue(progress.get(0)[1] < 20000);
        assertEquals(20000, progress.get(progress.size() - 1)[1]);
    }

    @Test
    public void customTimeoutsGoToConnectAndRead() {
        // Arguments are the connect timeout, then the read timeout, in milliseconds.
        OkHttpClient client = OkHttpUtil.buildOkHttpClient(1500, 2500);
        assertNotNull(client);
        assertEquals(1500, client.connectTimeoutMillis());
        assertEquals(2500, client.readTimeoutMillis());
    }
}
