package cn.seldanix.process_utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.LocalHttpServer;

/** Downloads with md5 checks: HttpDownload, HttpCommunication and the configurable resource update. */
@RunWith(RobolectricTestRunner.class)
public class ResourceUpdateTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File served;
    private LocalHttpServer server;
    private byte[] data;
    private String dataMd5;

    @Before
    public void setUp() throws Exception {
        served = tmp.newFolder("served");
        new File(served, "res").mkdirs();
        // 10000 varied bytes (i * 7 mod 256, e.g. i = 37 gives 3), so a wrong copy changes the
        // md5.
        data = new byte[10000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        File dataFile = new File(served, "res/data.bin");
        Files.write(dataFile.toPath(), data);
        // Computed with the same MD5Util the code uses, so the digests compare in one format.
        dataMd5 = MD5Util.getFileMd5(dataFile.getPath());
        server = new LocalHttpServer(served);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Up to 200 × 50 ms = 10 s of idling; it does not fail on timeout, the asserts after it do.
     */
    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cloudUpdateFetchesConfigAndRecordsFileWhoseMd5Matches() throws Exception {
        // The config gives the md5 in upper case, so the check must compare it without regard to
        // case.
        Files.write(new File(served, "config.json").toPath(),
                ("{\"url\":\"" + server.url() + "/res/data.bin\",\"md5\":\"" + dataMd5.toUpperCase() + "\"}")
                        .getBytes(StandardCharsets.UTF_8));
        // The saved path below is dir + separator + "data.bin", so the code must add the separator
        // itself.
        File dir = new File(tmp.getRoot(), "resources"); // no trailing separator
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("res", 0);

        // The doubled slash still reaches the server as "/config.json" (checked below).
        new ConfigurableResourceUpdate().updateResourceFromCloud(server.url() + "//config.json", dir.getPath(), prefs);
        // The md5 entry is what the test waits on, so it must be written after the file and its
        // name.
        idleUntil(() -> prefs.getString(ConfigurableResourceUpdate.MD5, null) != null);

        File saved = new File(dir, "data.bin");
        assertEquals(saved.getPath(), prefs.getString(ConfigurableResourceUpdate.FILE_NAME, null));
        assertTrue(Arrays.equals(data, Files.readAllBytes(saved.toPath())));
        // Two requests, the config first and then the file.
        assertEquals("/config.json", server.await(2, 1000).get(0).path);
    }

    @Test
    public void firstStartAfterUpdateDropsTheRecordedFileOnce() throws Exception {
        File dir = tmp.newFolder("first");
        File old = new File(dir, "old.bin");
        Files.write(old.toPath(), data);
        File stale = new File(dir, "config_timestamp-99-1");
        stale.createNewFile();
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("first", 0);
        prefs.edit().putString(ConfigurableResourceUpdate.FILE_NAME, old.getPath()).putString(ConfigurableResourceUpdate.MD5, dataMd5).commit();

        ConfigurableResourceUpdate.clearFileForFirstStartup(RuntimeEnvironment.getApplication(), dir.getPath(), prefs);
        assertFalse(old.exists());
        assertFalse(stale.exists());
        // The recorded md5 becomes "RESET", which is what makes the next call leave files alone.
        assertEquals("RESET", prefs.getString(ConfigurableResourceUpdate.MD5, null));
        // Only one entry may remain: neither old.bin nor the stale timestamp file.
        assertEquals(1, dir.list().length);

        Files.write(old.toPath(), data);
        // A second call keeps the file: the drop happens once.
        ConfigurableResourceUpdate.clearFileForFirstStartup(RuntimeEnvironment.getApplication(), dir.getPath(), prefs);
        assertTrue(old.exists());
    }

    @Test
    public void httpDownloadReportsProgressAndRejectsWrongMd5() throws Exception {
        File target = new File(tmp.getRoot(), "d.bin");
        final List<Object> events = new ArrayList<>();
        HttpDownload.StatusCallback callback = new HttpDownload.StatusCallback() {
            public void onProgress(double percent) { events.add(percent); }
            public void onError(int code) { events.add("error " + code); }
            public void onDone() { events.add("done"); }
        };

        HttpDownload ok = new HttpDownload(server.url() + "/res/data.bin", target.getPath(), dataMd5, callback);
        // waitForDone blocks and returns the reason, but the callbacks arrive on the main looper,
        // hence the idling.
        assertEquals(HttpDownload.REASON_no_error, ok.waitForDone());
        idleUntil(() -> events.contains("done"));
        assertEquals(0.0, events.get(0));
        // Progress starts at 0.0 and ends at 1.0 just before "done".
        assertEquals(1.0, (Double) events.get(events.size() - 2), 1e-9);
        assertTrue(Arrays.equals(data, Files.readAllBytes(target.toPath())));

        events.clear();
        // A digest the data does not have must give REASON_md5_mismatch and never "done".
        new HttpDownload(server.url() + "/res/data.bin", target.getPath(), "00000000000000000000000000000000", callback).waitForDone();
        idleUntil(() -> events.contains("error " + HttpDownload.REASON_md5_mismatch));
        assertFalse(events.contains("done"));

        events.clear();
        // This constructor takes no md5. A 404 must also delete the target, which exists from the
        // first download.
        HttpDownload missing = new HttpDownload(server.url() + "/res/none.bin", target.getPath(), callback);
        assertEquals(HttpDownload.REASON_response_status_error, missing.waitForDone());
        assertFalse(target.exists());
    }

    @Test
    public void httpCommunicationDownloadsGetsAndPostsForms() throws Exception {
        File target = new File(tmp.getRoot(), "sync.bin");
        assertEquals(HttpCommunication.REASON_no_error,
                HttpCommunication.SyncDownloadFile(server.url() + "/res/data.bin", target.getPath(), false));
        assertEquals(dataMd5, MD5Util.getFileMd5(target.getPath()));
        assertEquals(HttpCommunication.REASON_response_status_error,
                HttpCommunication.SyncDownloadFile(server.url() + "/res/none.bin", target.getPath(), true));
        // A failed download removes the file left by the successful one.
        assertFalse(target.exists());

        Files.write(new File(served, "hello.txt").toPath(), "line1\nline2".getBytes(StandardCharsets.UTF_8));
        // Every line, the last included, comes back ending in "\n".
        assertEquals("line1\nline2\n", HttpCommunication.getFileStringFromServer(server.url() + "/hello.txt"));
        assertNull(HttpCommunication.getFileStringFromServer(server.url() + "/nothing.txt"));

        List<NameValuePair> form = new ArrayList<>();
        form.add(new BasicNameValuePair("name", "a b&c"));
        HttpCommunication.getStringFromPost(server.url() + "/form", form);
        // get(4) is the fifth request: data.bin, none.bin, hello.txt, nothing.txt, then the form.
        LocalHttpServer.Request post = server.await(5, 1000).get(4);
        assertEquals("POST", post.method);
        // Form encoding: the space becomes "+" and "&" becomes "%26".
        assertEquals("name=a+b%26c", post.body);
    }
}
