package com.solvetra.jsview.common_tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommonToolsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = new File(app.getFilesDir(), "lib").getAbsolutePath();
        NetConnectionHelper.sInstance = null;
        LocalCoreDirs.sCoreDir = null;
        LocalCoreDirs.sCheckedRevisions.clear();
        LocalCoreDirs.sCacheExpiredChecked = false;
        LocalJscEngineDirs.sJscEngineDir = null;
        LocalJscEngineDirs.sCheckedRevisions.clear();
        LocalJscEngineDirs.sApkChangeChecked = false;
        // Zeroed so no world time from an earlier test is in memory.
        TimeOfWorld.sTimeBaseOfWorld = 0;
        TimeOfWorld.sTimeBaseOfSystemElapsed = 0;
    }

    @After
    public void tearDown() {
        // The flag is static, so it would otherwise leak into later tests.
        TimeOfWorld.DEBUG_force_system_invalid = false;
    }

    private void network(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // newInstance takes no type name, so it is set directly.
        ReflectionHelpers.setField(info, "mTypeName", "ETHERNET");
        shadowOf(cm).setActiveNetworkInfo(info);
        // The helper is cached in a static, so it is dropped and made again to read the new
        // network state.
        NetConnectionHelper.sInstance = null;
        NetConnectionHelper.doInit(app);
    }

    @Test
    public void worldTimeSavedLessThanTenMinutesAgoStandsInForABadClock() {
        network(false);
        TimeOfWorld.init(app);
        // Set after init, so getTimeMs has to fall back to the saved base.
        TimeOfWorld.DEBUG_force_system_invalid = true;
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        long elapsed = SystemClock.elapsedRealtime();
        // The base was saved 60 s ago at 1700000000000, so the expected time is 1700000000000 +
        // 60000 = 1700000060000.
        app.getSharedPreferences(TimeOfWorld.SP_NAME, Context.MODE_PRIVATE).edit()
                .putLong(TimeOfWorld.SP_KEY_BASE_WORLD_TIME, 1700000000000L)
                .putLong(TimeOfWorld.SP_KEY_BASE_SYSTEM_ELAPSED, elapsed - 60000).commit();
        assertEquals(1700000060000L, TimeOfWorld.getTimeMs());

        // The in-memory base is cleared and a time request counts as already sent, so the saved
        // base is read again. Saved 11 minutes ago, it is outside the ten-minute window and yields
        // 0.
        TimeOfWorld.sTimeBaseOfWorld = 0;
        TimeOfWorld.sTimeRequestHasSend = true;
        app.getSharedPreferences(TimeOfWorld.SP_NAME, Context.MODE_PRIVATE).edit()
                .putLong(TimeOfWorld.SP_KEY_BASE_SYSTEM_ELAPSED, elapsed - 11 * 60000).commit();
        assertEquals(0, TimeOfWorld.getTimeMs());
    }

    @Test
    public void gapControlHoldsARecordedKeyUntilReset() {
        network(false);
        TimeGapControl.init(app);
        // While offline, a managed key is not out of its gap even though nothing has been
        // recorded.
        assertFalse(TimeGapControl.ifOutGap(TimeGapControl.JSVIEW_AUTHORITY));

        network(true);
        TimeGapControl.resetGap(TimeGapControl.JSVIEW_AUTHORITY);
        assertTrue(TimeGapControl.ifOutGap(TimeGapControl.JSVIEW_AUTHORITY));
        TimeGapControl.recordTime(TimeGapControl.JSVIEW_AUTHORITY);
        assertFalse(TimeGapControl.ifOutGap(TimeGapControl.JSVIEW_AUTHORITY));
        // A key the control does not manage is always out of gap here.
        assertTrue(TimeGapControl.ifOutGap("NotManaged"));
        TimeGapControl.resetGap(TimeGapControl.JSVIEW_AUTHORITY);
        assertTrue(TimeGapControl.ifOutGap(TimeGapControl.JSVIEW_AUTHORITY));
        // Restores the offline state that setUp-era tests expect.
        network(false);
    }

    @Test
    public void apkChangeDropsLinkedCoresAndKeepsStandAloneOnes() throws Exception {
        new File(app.getApplicationInfo().nativeLibraryDir).mkdirs();
        new File(app.getApplicationInfo().nativeLibraryDir, "libforge.810.so").createNewFile();
        LocalCoreDirs standAlone = new LocalCoreDirs(app, "100");
        // Revision 100 is stand-alone. 200 is linked and keeps its own copy of the app's
        // libforge.810.so. 300 is linked without one. "0_x" has a name that is never listed.
        standAlone.createDirs(true, false);
        standAlone.createDoneFile(true);
        LocalCoreDirs linked = new LocalCoreDirs(app, "200");
        linked.createDirs(false, false);
        new File(linked.getForgeLibsDir(), "libforge.810.so").createNewFile();
        linked.createDoneFile(false);
        LocalCoreDirs broken = new LocalCoreDirs(app, "300");
        broken.createDirs(false, false);
        broken.createDoneFile(false);
        LocalCoreDirs odd = new LocalCoreDirs(app, "0_x");
        odd.createDirs(true, false);
        odd.createDoneFile(true);

        // Listing also deletes 300 from disk. The listing order is not fixed, hence the sort.
        assertEquals(List.of("100", "200"), sorted(LocalCoreDirs.listRevisions(app)));
        assertFalse(new File(LocalCoreDirs.sCoreDir, "300").exists());

        // a new process after the apk changed
        LocalCoreDirs.sCheckedRevisions.clear();
        // Drops the linked revision 200 and keeps the stand-alone 100.
        LocalCoreDirs.removeForApkChanged(app);
        assertEquals(List.of("100"), LocalCoreDirs.listRevisions(app));
        assertFalse(new File(LocalCoreDirs.sCoreDir, "200").exists());
    }

    private static List<String> sorted(List<String> list) {
        // A null comparator sorts in natural order, in place.
        list.sort(null);
        return list;
    }
}
