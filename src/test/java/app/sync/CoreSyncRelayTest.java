package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import app.sync.cleanup.AppVersionDeleteFilter;
import app.sync.update.model.CoreDownloadProgressListener;

import com.solvetra.jsview.CoreSyncManager;
import com.solvetra.jsview.common_tools.FileUtils;
import com.solvetra.utils.HttpClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.UpdateServer;

/**
 * The core-download progress relays of app/sync and the AppVer_ cleanup filter, as the core
 * loader joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreSyncRelayTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void loaderCoreDownloadEventsReachTheSyncListener() {
        List<String> statuses = new CopyOnWriteArrayList<>();
        CoreSyncManager.CoreListener listener = new CoreSyncManager.CoreListener() {
            @Override
            public void onStatus(int stepMax, int stepNow, int downTotal, int downNow, String info) {
                statuses.add(stepMax + "," + stepNow + "," + downTotal + "," + downNow + "," + info);
            }

            @Override
            public void onInfoReady(CoreSyncManager.CoreInfo info) {
            }

            @Override
            public void onFailed(String errMsg) {
            }
        };
        CoreSyncManager manager = new CoreSyncManager();
        SyncEventListener relay = new SyncEventListener(manager.new CoreServiceConnection(null, listener, connection -> { }));
        Bundle bundle = new Bundle();
        bundle.putInt("FormatRev", 1);
        bundle.putInt("StepMax", 5);
        bundle.putInt("StepNow", 3);
        bundle.putInt("DownTotal", 1000);
        bundle.putInt("DownNow", 250);
        bundle.putString("Info", "core");

        // Only "CoreDownload" with FormatRev 1 is relayed; the same bundle with FormatRev 2, and
        // any other event name, is dropped, which leaves one status.
        relay.onEventFire("CoreDownload", bundle);
        bundle.putInt("FormatRev", 2);
        relay.onEventFire("CoreDownload", bundle);
        relay.onEventFire("OtherEvent", bundle);

        assertEquals(List.of("5,3,1000,250,core"), statuses);
    }

    @Test
    public void tarballDownloadProgressIsReportedAsAStepOfTheCoreUpdate() throws Exception {
        File folder = tmp.newFolder("updates");
        new File(folder, "811000").mkdirs();
        Files.write(new File(folder, "811000/v8.zip").toPath(), new byte[4096]);
        List<String> progress = new CopyOnWriteArrayList<>();
        try (UpdateServer server = new UpdateServer(folder)) {
            HttpClient client = new HttpClient(server.baseUrl() + "/files/811000/v8.zip");
            // The listener reports the download as step 2 of 5 under the given step name.
            int ret = client.downloadToFile(tmp.newFile("v8.zip"), new CoreDownloadProgressListener(
                    (step, totalSteps, byteDownloaded, byteTotal, stepName) ->
                            progress.add(step + "," + totalSteps + "," + byteDownloaded + "," + byteTotal + "," + stepName), "downJSC"), null);
            // A negative result is a failed download.
            assertTrue(ret >= 0);
        }
        assertFalse(progress.isEmpty());
        // The last report has the whole file: 4096 of 4096 bytes.
        assertEquals("5,2,4096,4096,downJSC", progress.get(progress.size() - 1));
    }

    @Test
    public void appVersionFilterDeletesOnlyAppVerEntries() throws Exception {
        File dir = tmp.newFolder("files");
        new File(dir, "AppVer_1_100").createNewFile();
        new File(dir, "AppVer_dir").mkdirs();
        new File(dir, "AppVer_dir/inner").createNewFile();
        new File(dir, "EmbeddedSdkVer_1").createNewFile();
        new File(dir, "appver_lower").createNewFile();

        // Matching is a case-sensitive "AppVer_" prefix: a directory with it goes with its
        // contents, while "appver_lower" and other names stay.
        FileUtils.deleteFileWithChecker(dir.getAbsolutePath(), AppVersionDeleteFilter.INSTANCE);

        assertEquals(List.of("EmbeddedSdkVer_1", "appver_lower"), List.of(dir.list()).stream().sorted().toList());
    }
}
