package com.solvetra.jsview.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

import com.solvetra.jsview.loader.client.LoaderClient;
import com.solvetra.jsview.loader.core.CoreManager;
import com.solvetra.jsview.loader.core.IdleGuard;
import com.solvetra.jsview.loader.core.SelfTerminator;
import com.solvetra.jsview.loader.coreupdater.CoreUpdater;
import com.solvetra.jsview.loader.intf.ParamsBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.UpdateServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LoaderServiceTest {
    private Context context;
    private LoaderService service;
    private final Intent intent = new Intent("qcode.service.enable_jsview");

    @Before
    public void setUp() {
        // the loader keeps its parts in statics; each test starts a fresh service process
        LoaderBinder.instance = null;
        IdleGuard.instance = null;
        SelfTerminator.instance = null;
        CoreUpdater.instance = null;
        CoreManager.embeddedSdk = null;
        context = RuntimeEnvironment.getApplication();
        // the box is offline: no call leaves this machine
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.DISCONNECTED));
        // the installer sets the apk's native library dir
        context.getApplicationInfo().nativeLibraryDir = new File(context.getFilesDir(), "lib").getAbsolutePath();
        service = Robolectric.buildService(LoaderService.class, intent).create().get();
    }

    /** Writes a zip with a directory entry before each file, as the tarballs are packed. */
    public static void zip(File zip, String... entries) throws IOException {
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            java.util.Set<String> dirs = new java.util.HashSet<>();
            for (String entry : entries) {
                String dir = "";
                for (String part : entry.substring(0, entry.lastIndexOf('/') + 1).split("(?<=/)")) {
                    dir += part;
                    if (!dir.isEmpty() && dirs.add(dir)) {
                        out.putNextEntry(new ZipEntry(dir));
                        out.closeEntry();
                    }
                }
                out.putNextEntry(new ZipEntry(entry));
                out.write(("content of " + entry).getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
    }

    /** A server folder holding one core version and its engine. */
    public static File serverFolder(File root, String version) throws IOException {
        zip(new File(root, version + "/core.zip"), "lib/armeabi-v7a/libforge.so", "dex/jsviewcore.dex",
                "js/jsview.index.bundle.js");
        zip(new File(root, version + "/v8.zip"), "lib/armeabi-v7a/libv8.810.so");
        return root;
    }

    private LoaderClient bind() {
        IBinder binder = service.onBind(intent);
        LoaderClient client = new LoaderClient(context);
        client.setIBinder(binder);
        return client;
    }

    static LoaderClient.AckInfo call(LoaderClient client, String name, Bundle params) throws InterruptedException {
        AtomicReference<LoaderClient.AckInfo> ack = new AtomicReference<>();
        client.asyncCall(name, params, ack::set);
        for (int i = 0; i < 3000 && ack.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertNotNull("no ack for " + name, ack.get());
        return ack.get();
    }

    @Test
    public void syncCallsAnswerAndFireEvents() {
        LoaderClient client = bind();
        LoaderClient.AckInfo ack = client.syncCall("testCommand", ParamsBuilder.build("ping"));
        assertEquals(0, ack.status);
        assertEquals("ping", ack.data.getString("0"));
        assertEquals("msg0", ack.data.getString("1"));

        assertEquals(0, client.syncCall("EnableDebugFlags", ParamsBuilder.build("{\"a\":\"1\"}")).status);
        assertEquals(1, client.syncCall("NoSuchCall", ParamsBuilder.build()).status);

        AtomicReference<Bundle> event = new AtomicReference<>();
        client.setGlobalEventListener((name, args) -> {
            if (name.equals("CoreDownload")) {
                event.set(args);
            }
        });
        client.syncCall("testCommandRequestEvent", ParamsBuilder.build("CoreDownload", "fired"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("fired", event.get().getString("0"));
    }

    @Test
    public void asyncCallsAckThroughTheMessenger() throws Exception {
        LoaderClient client = bind();
        LoaderClient.AckInfo ack = call(client, "testCommandAsync", ParamsBuilder.build("pong"));
        assertEquals(0, ack.status);
        assertEquals("msg1", ack.data.getString("1"));
        assertEquals(0, call(client, "HoldService", ParamsBuilder.build(20)).status);
        assertEquals(0, call(client, "WaitServiceIdle", null).status);
        assertEquals(1, call(client, "NoSuchCall", null).status);

        // a second connection of the same process must not take the first one's acks
        LoaderClient second = bind();
        assertEquals("msg1", call(client, "testCommandAsync", ParamsBuilder.build("again")).data.getString("1"));
        assertEquals(0, call(second, "HoldService", ParamsBuilder.build(20)).status);
    }

    @Test
    public void requestRemoteCoreDownloadsUnpacksAndRecordsIt() throws Exception {
        LoaderClient client = bind();
        AtomicReference<Bundle> progress = new AtomicReference<>();
        client.setGlobalEventListener((name, args) -> progress.set(args));
        File folder = serverFolder(new File(context.getCacheDir(), "server"), "810883");
        Bundle data;
        try (UpdateServer server = new UpdateServer(folder)) {
            assertEquals(-1, call(client, "RequestRemoteJsvCoreV3",
                    ParamsBuilder.build("810999", context.getPackageName(), server.versionUrl(), null)).status);

            LoaderClient.AckInfo ack = call(client, "RequestRemoteJsvCoreV3",
                    ParamsBuilder.build("810883", context.getPackageName(), server.versionUrl(), null));
            assertEquals(0, ack.status);
            data = ack.data;
        }
        assertEquals("810883", data.getString("0"));
        assertFalse(data.getBoolean("1"));
        assertTrue(new File(data.getString("2"), "jsviewcore.dex").isFile());
        assertTrue(new File(data.getString("4"), "jsview.index.bundle.js").isFile());
        assertTrue(new File(data.getString("6"), "libforge.so").isFile());
        assertEquals(810, data.getInt("8"));
        assertTrue(new File(data.getString("9"), "libv8.810.so").isFile());
        assertEquals(1, progress.get().getInt("FormatRev"));
        assertEquals(5, progress.get().getInt("StepNow"));

        // recorded: asked again with the server gone, the core is found locally
        CoreUpdater.instance = null;
        LoaderClient.AckInfo again = call(client, "RequestRemoteJsvCoreV3",
                ParamsBuilder.build("810883", context.getPackageName(), "http://127.0.0.1:1/jsview/version/", null));
        assertEquals(0, again.status);
        assertEquals(data.getString("2"), again.data.getString("2"));
    }

    @Test
    public void coresUnusedForTenDaysAreCleanedKeepingFive() throws Exception {
        String base = context.getApplicationInfo().dataDir + "/jsview-coreupdater/";
        JSONObject configs = new JSONObject();
        JSONArray versions = new JSONArray();
        JSONArray times = new JSONArray();
        long now = System.currentTimeMillis();
        long day = 24L * 3600 * 1000;
        for (int v = 101; v <= 107; v++) {
            new File(base + v + "/dex").mkdirs();
            configs.put("" + v, new JSONObject().put("dexDir", base + v + "/dex"));
            versions.put("" + v);
            times.put(v <= 103 ? now - (141 - v) * day : now - day);
        }
        Files.write(new File(base, "jsview-coreupdate-config.json").toPath(), configs.toString().getBytes(StandardCharsets.UTF_8));

        LoaderClient client = bind();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        assertEquals(0, call(client, "UpdateCoreUseTimeStamp", ParamsBuilder.build(versions.toString(), times.toString())).status);

        assertFalse(new File(base + "101").exists());
        assertFalse(new File(base + "102").exists());
        assertTrue(new File(base + "103").exists());
        String saved = new String(Files.readAllBytes(new File(base, "jsview-coreupdate-config.json").toPath()), StandardCharsets.UTF_8);
        assertFalse(new JSONObject(saved).has("101"));
        assertTrue(new JSONObject(saved).has("107"));
    }

    @Test
    public void serviceStopsItselfOnceUnboundAndIdle() {
        bind();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        service.onUnbind(intent);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void providerOpensTheFilesItsContentUrisName() throws Exception {
        File file = new File(context.getFilesDir(), "jsview-core/810883/forge-libs/libforge.so");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "forge".getBytes(StandardCharsets.UTF_8));
        String base = "content://" + context.getPackageName() + ".shareJsvFile";
        try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(base + file.getAbsolutePath()))) {
            assertEquals("forge", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        try {
            context.getContentResolver().openInputStream(Uri.parse(base + file.getAbsolutePath() + ".missing"));
            fail("opened a missing file");
        } catch (FileNotFoundException expected) {
        }
        // the app's other files are not handed out, nor reached through ".."
        File secret = new File(context.getFilesDir(), "secret.txt");
        Files.write(secret.toPath(), "secret".getBytes(StandardCharsets.UTF_8));
        for (String path : new String[]{secret.getAbsolutePath(), file.getParent() + "/../../../secret.txt"}) {
            try {
                context.getContentResolver().openInputStream(Uri.parse(base + path));
                fail("opened " + path);
            } catch (FileNotFoundException expected) {
            }
        }
    }

    @Test
    public void bootCompletedStartsTheLoaderService() {
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf((android.app.Application) context).getNextStartedService();
        assertEquals("qcode.service.enable_jsview", started.getAction());
        assertEquals(context.getPackageName(), started.getPackage());
    }
}
