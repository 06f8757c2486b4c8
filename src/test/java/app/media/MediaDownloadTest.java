package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * MediaLoader -> DownloadManagerProxy -> DownloadManager and its disk cache, against a server on
 * loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaDownloadTest {
    private HttpServer server;
    private String base;
    private final AtomicInteger hits = new AtomicInteger();
    private final AtomicInteger running = new AtomicInteger();
    private final AtomicInteger mostRunning = new AtomicInteger();
    private final CountDownLatch release = new CountDownLatch(1);
    private final CountDownLatch slowStarted = new CountDownLatch(1);

    @Before
    public void startServer() throws Exception {
        // Port 0 takes a free port on loopback; base reads it back after start.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A pooled executor lets /held and /slow handlers block at once; the default single thread
        // would serve them one by one.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/file", exchange -> {
            hits.incrementAndGet();
            // Each body is its own request path, so a file's content shows which url filled it.
            byte[] body = exchange.getRequestURI().getPath().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/missing", exchange -> {
            // Length -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.createContext("/slow", exchange -> {
            // Ten bytes are promised but five are sent before the handler waits, leaving the
            // download mid-body when slowStarted opens.
            exchange.sendResponseHeaders(200, 10);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[5]);
            out.flush();
            slowStarted.countDown();
            await(release);
            out.write(new byte[5]);
            exchange.close();
        });
        server.createContext("/held", exchange -> {
            // Records the most requests held open at one time.
            mostRunning.accumulateAndGet(running.incrementAndGet(), Math::max);
            await(release);
            running.decrementAndGet();
            exchange.sendResponseHeaders(200, 1);
            exchange.getResponseBody().write('x');
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Opens blocked handlers first, so stop does not leave threads waiting out their timeout.
        release.countDown();
        server.stop(0);
    }

    private static void await(CountDownLatch latch) {
        try {
            // A bounded wait keeps a handler from hanging a run; its result is ignored.
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Test
    public void loaderFetchesOnceIntoTheCacheAndReportsStatus() throws Exception {
        DownloadManagerProxy proxy = new DownloadManagerProxy(RuntimeEnvironment.getApplication());
        // nanoTime keeps the url unseen by any earlier cached copy.
        String url = base + "/file/" + System.nanoTime();

        MediaLoader loader = new MediaLoader(proxy);
        loader.load(url, null, null, true, 0);
        // Status 0 is success, and the file holds the request path.
        assertEquals(0, loader.getStatus());
        File file = loader.getFile();
        assertEquals(url.substring(base.length()), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertTrue(file.getParent().endsWith("jsview_image_cache"));

        MediaLoader again = new MediaLoader(proxy);
        again.load(url, null, null, false, 0);
        assertEquals(file, again.getFile());
        // One hit after two loads shows the second came from the cache.
        assertEquals(1, hits.get());

        MediaLoader missing = new MediaLoader(proxy);
        missing.load(base + "/missing", null, null, true, 0);
        // A 404 gives status 2 and no file.
        assertEquals(2, missing.getStatus());
        assertNull(missing.getFile());

        MediaLoader cancelled = new MediaLoader(proxy);
        cancelled.cancel();
        cancelled.load(base + "/file/never", null, null, true, 0);
        // Cancelled before load gives -1 and sends no request.
        assertEquals(-1, cancelled.getStatus());
        assertEquals(1, hits.get());
    }

    @Test
    public void cancelStopsARunningDownloadAndFreesItsSlot() throws Exception {
        DownloadManagerProxy proxy = new DownloadManagerProxy(RuntimeEnvironment.getApplication());
        MediaLoader loader = new MediaLoader(proxy);
        Thread thread = new Thread(() -> loader.load(base + "/slow", null, null, true, 0));
        thread.start();
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        loader.cancel();
        // Released only after cancel, so the cancel lands while the body is still open.
        release.countDown();
        thread.join(10000);

        // Cancelled mid-transfer gives 1; the next load succeeding shows its slot came free.
        assertEquals(1, loader.getStatus());
        assertNull(loader.getFile());
        MediaLoader next = new MediaLoader(proxy);
        next.load(base + "/file/next", null, null, true, 0);
        assertEquals(0, next.getStatus());
    }

    @Test
    public void loadsOfOneKindShareTheirSlotAndTheBulkSlots() throws Exception {
        DownloadManagerProxy proxy = new DownloadManagerProxy(RuntimeEnvironment.getApplication());
        List<MediaLoader> loaders = new ArrayList<>();
        List<Thread> threads = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            MediaLoader loader = new MediaLoader(proxy);
            String url = base + "/held/" + System.nanoTime() + "/" + i;
            loaders.add(loader);
            threads.add(new Thread(() -> loader.load(url, null, null, true, 0)));
        }
        threads.forEach(Thread::start);
        // Waits up to 10 s (500 × 20 ms) for three handlers, then 300 ms more for a fourth to show
        // up.
        for (int i = 0; i < 500 && running.get() < 3; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(300);
        // One primary slot and two bulk slots
        assertEquals(3, running.get());

        release.countDown();
        for (Thread t : threads) {
            t.join(20000);
        }
        // After release the peak stays 3, so no fourth load ever ran alongside.
        assertEquals(3, mostRunning.get());
        for (MediaLoader loader : loaders) {
            assertEquals(0, loader.getStatus());
            assertNotNull(loader.getFile());
        }
    }

    @Test
    public void diskCacheDropsTheLeastRecentlyUsedFilesOverItsCap() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(context.getCacheDir(), "capped");
        // Cap of 10 bytes.
        ImageDiskCache cache = ImageDiskCache.open(dir, 10);
        cache.commit("a", write(cache.tempFile("a"), 4));
        cache.commit("b", write(cache.tempFile("b"), 4));
        // Reading a makes it more recent than b.
        assertNotNull(cache.get("a"));
        // a, b and c make 12 bytes, over the cap of 10, so b, the least recently used, goes,
        // leaving 8.
        cache.commit("c", write(cache.tempFile("c"), 4));

        assertNull(cache.get("b"));
        assertNotNull(cache.get("a"));
        assertNotNull(cache.get("c"));
        assertEquals(2, dir.list().length);

        // Reopened, the cache keeps the files and its cap.
        ImageDiskCache.open(dir, 4);
        // 8 bytes over the new cap of 4 leaves one 4-byte file.
        assertEquals(1, dir.list().length);
    }

    private static File write(File file, int size) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }
}
