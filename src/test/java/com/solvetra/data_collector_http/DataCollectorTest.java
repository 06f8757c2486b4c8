package com.solvetra.data_collector_http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.solvetra.data_collector_common.RsaEncrypt;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubs.LocalHttpServer;

@RunWith(RobolectricTestRunner.class)
public class DataCollectorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private LocalHttpServer collector;
    private String savedUrl;

    @Before
    public void pointAtCollector() throws Exception {
        collector = new LocalHttpServer(tmp.getRoot());
        // URL_MAP is static, so entry 0 is saved here and restored after each test.
        savedUrl = LogBuilder.URL_MAP.get(0);
        // Keeps the track path and the APIVersion query, since the test asserts both on the
        // received request.
        LogBuilder.URL_MAP.put(0, collector.url() + "/logstores/ott_event/track?APIVersion=0.6.0");
        // Dropping the singleton makes init run again against this test's server.
        DataCollector.mDataCollector = null;
        DataCollector.getInstance().init(RuntimeEnvironment.getApplication(), "tv-home", "wifi-mac", "wire-mac", "box", "uuid-1");
    }

    @After
    public void stopCollector() {
        LogBuilder.URL_MAP.put(0, savedUrl);
        collector.stop();
    }

    @Test
    public void eventsReachTheCollectorWithCommonFieldsAndTheirKeys() throws Exception {
        DataCollector collectorClient = DataCollector.getInstance();
        collectorClient.systemStartup("rom-1", "git-2", "vendor", "wire", "10.0.0.5");
        collectorClient.appDownload("app-9", "ref://home", "com.example.app", "3.1");

        // Waits up to 5000 ms for two requests. Their arrival order is not fixed, so they are told
        // apart by event name.
        List<LocalHttpServer.Request> events = collector.await(2, 5000);
        assertEquals(2, events.size());
        LocalHttpServer.Request startup = events.get(0).first("event").equals("system_startup") ? events.get(0) : events.get(1);
        LocalHttpServer.Request download = startup == events.get(0) ? events.get(1) : events.get(0);
        assertEquals("/logstores/ott_event/track", startup.path);
        assertEquals("0.6.0", startup.first("APIVersion"));
        assertEquals("uuid-1", startup.first("uuid"));
        assertEquals("tv-home", startup.first("reporter"));
        assertEquals("rom-1", startup.first("rom_ver"));
        assertEquals("git-2", startup.first("git_ver"));
        assertEquals("10.0.0.5", startup.first("info"));
        assertEquals("com.example.app", download.first("package_name"));
        assertEquals("ref://home", download.first("referrer"));
        assertEquals("3.1", download.first("app_version"));
        assertEquals("app-9", download.first("info"));
    }

    @Test
    public void eventWithWrongValueCountOrUnknownNameIsNotSent() throws Exception {
        DataCollector collectorClient = DataCollector.getInstance();
        // None of the three direct calls is sent: 249 passes one value too many, 250 uses an
        // unknown name, and 251 differs from appQuit's request only in the 7.
        collectorClient.sendLogCommon("app_quit", 0, "com.example.app", "sig", "extra");
        collectorClient.sendLogCommon("no_such_event", 0, "x");
        collectorClient.sendLogCommon("app_quit", 7, "com.example.app", "sig");
        collectorClient.appQuit("com.example.app", "sig");
        // Asks for two requests within 1500 ms so a stray send would show up. With only one
        // arriving, this wait runs to its timeout.
        List<LocalHttpServer.Request> events = collector.await(2, 1500);
        assertEquals(1, events.size());
        assertEquals("app_quit", events.get(0).first("event"));
    }
    @Test
    public void logBuilderAppendsEncodedValuesAndDropsEmptyOnes() {
        LogBuilder builder = LogBuilder.getBuilder(1);
        // Values are form-encoded, so "a b&c" becomes "a+b%26c".
        builder.put("event", "a b&c");
        builder.put("empty", "");
        builder.put("none", null);
        assertTrue(builder.mBaseUrl.startsWith(LogBuilder.URL_MAP.get(1) + "&__topic__="));
        assertTrue(builder.mBaseUrl.endsWith("&event=a+b%26c"));
        assertFalse(builder.mBaseUrl.contains("empty="));
        // A key with no URL entry gives a null builder.
        assertNull(LogBuilder.getBuilder(7));
    }

    @Test
    public void rsaEncryptWritesOneBlockPerPayloadChunk() {
        StringBuilder raw = new StringBuilder();
        for (int i = 0; i < 500; i++) {
            raw.append('x');
        }
        // 500 bytes come out as exactly three blocks, so one plaintext chunk holds between 167 and
        // 249 bytes. Empty input gives an empty string rather than one block.
        byte[] encrypted = Base64.decode(RsaEncrypt.encrypt(raw.toString()), Base64.DEFAULT);
        assertEquals(3 * RsaEncrypt.CONST_BLOCK_MAX_LEN, encrypted.length);
        assertEquals("", RsaEncrypt.encrypt(""));
    }
}
