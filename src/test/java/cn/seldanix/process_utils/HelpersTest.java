package cn.seldanix.process_utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The smaller process_utils helpers: install watcher, adb, meta-data, JSON, reflection, versions, modules, activity state. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void installWatcherRunsCallbackOnceWhenItsPackageArrives() {
        // The static instance is cleared so setLogger works on the logger built here and not on
        // one left by an earlier test.
        ApkInstallStatusLogger.mInstance = null;
        ApkInstallStatusLogger logger = new ApkInstallStatusLogger(context);
        List<String> calls = new ArrayList<>();
        Runnable callback = () -> calls.add("installed");
        ApkInstallStatusLogger.setLogger("com.example.game", 1000, callback);
        ApkInstallStatusLogger.setLogger("com.example.game", 2000, callback); // replaces the first
        // The registration is posted to the main looper and only counted after it runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, logger.mLoggers.get("com.example.game").callbacks.size());

        // A broadcast for another package leaves the callback alone.
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.isEmpty());
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.game")));
        shadowOf(Looper.getMainLooper()).idle();
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        // The callback runs after a delay, hence the 3-second clock step. Two broadcasts for the
        // game still give one call.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("installed"), calls);
        logger.onTearDown();
    }

    @Test
    public void adbConnectAnswersFalseWhenNoDeviceAnswers() {
        // Singleton cleared so getInstance builds a fresh one with no earlier result.
        AdbConnect.sInstance = null;
        AdbConnect adb = AdbConnect.getInstance();
        // without an adb binary the command can't start; with one, nothing listens on this port
        assertFalse(adb.adbConnect("127.0.0.1:1"));
        // A result is kept even when the connect fails.
        assertTrue(adb.result != null);
    }

    @Test
    public void metaDataIsReadByTypeAndHallIsPickedByContentId() throws Exception {
        Bundle meta = new Bundle();
        meta.putInt("level", 4);
        meta.putString("channel", "tv");
        meta.putBoolean("debug", true);
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = meta;
        // Each value returns in the type it was stored with; a missing key yields the default.
        assertEquals(Integer.valueOf(4), SeldaNixPackageInfo.getSelfApplicationMetaData(context, "level", 0));
        assertEquals("tv", SeldaNixPackageInfo.getSelfApplicationMetaData(context, "channel", ""));
        assertEquals(Boolean.TRUE, SeldaNixPackageInfo.getSelfApplicationMetaData(context, "debug", false));
        assertEquals("none", SeldaNixPackageInfo.getSelfApplicationMetaData(context, "missing", "none"));

        String action = "com.example.HALL";
        // null while no service answers the action.
        assertNull(SeldaNixPackageInfo.getValidSeldaNixHall(context, action));
        addHall(action, "com.example.a", "Other");
        addHall(action, "com.example.b", "SeldaNixGameHall");
        addHall(action, "com.example.c", "HomeLauncher");
        // The three services differ only in QCodeContentId; the one with "HomeLauncher" is picked
        // over "SeldaNixGameHall" and "Other".
        assertEquals("com.example.c", SeldaNixPackageInfo.getValidSeldaNixHall(context, action).packageName);
    }

    private void addHall(String action, String pkg, String contentId) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = pkg;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = pkg;
        packageInfo.applicationInfo.metaData = new Bundle();
        packageInfo.applicationInfo.metaData.putString("QCodeContentId", contentId);
        shadowOf(context.getPackageManager()).installPackage(packageInfo);
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = pkg;
        resolveInfo.serviceInfo.name = pkg + ".HallService";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(action), resolveInfo);
    }

    public static class Item implements JSONUtil.JSONClassBase {
        public String name;

        /**
         * parseArray receives only the class, so Item needs a public no-argument constructor.
         */
        public Item() {
        }

        public void unpackJson(JSONObject j) {
            name = j.optString("name");
        }

        public JSONObject packJson() {
            try {
                return new JSONObject().put("name", name);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Test
    public void jsonArraysRoundTripAndBadInputGivesNull() {
        List<Item> items = JSONUtil.parseArray("[{\"name\":\"a\"},{\"name\":\"b\"}]", Item.class);
        assertEquals("b", items.get(1).name);
        assertEquals("[{\"name\":\"a\"},{\"name\":\"b\"}]", JSONUtil.compileArray(items));
        // Truncated JSON gives null, not an exception.
        assertNull(JSONUtil.parseArray("[{\"name\":", Item.class));
        // String is not a JSONClassBase, and the result is null as well.
        assertNull(JSONUtil.parseArray("[{}]", String.class));
        // Single quote and backslash each get a backslash: a'b\c becomes a\'b\\c.
        assertEquals("a\\'b\\\\c", JSONUtil.encodeEvalFuncParams("a'b\\c"));
    }

    static class Base {
        private String hidden(int n) {
            return "base " + n;
        }
    }

    static class Child extends Base {
    }

    @Test
    public void invokerFindsInheritedPrivateMethodsAndCachesThem() throws Exception {
        ReflectionMethodInvoker invoker = new ReflectionMethodInvoker(Child.class, new Child());
        // The private method is declared on Base but found from Child.class.
        java.lang.reflect.Method method = invoker.getMethod("hidden", int.class);
        assertEquals("base 3", invoker.invoke(method, 3));
        // A second lookup returns the same Method instance, from the cache.
        assertSame(method, invoker.getMethod("hidden", int.class));
        try {
            invoker.getMethod("hidden", String.class);
            fail();
        } catch (Exception expected) {
            assertEquals("NO FOUND method", expected.getMessage());
        }
    }

    @Test
    public void versionNamesCarryMarketCodeAndCleanupFollowsConfig() {
        // The version name is cached statically; clearing it here and again at the end keeps other
        // tests from reading a stale one.
        CurrentAppVersion.mVersionName = null;
        CurrentAppVersion.setCoreVersionInfo("2.1.7", 217, 0);
        CurrentAppVersion.setCoatVersionInfo("3.4.9", 349, 12, 5);
        assertEquals("2.1.5.7", CurrentAppVersion.getVerName(context));
        assertEquals(7, CurrentAppVersion.getNumberFromVerName(context));
        assertEquals("3.4.5.12", CurrentAppVersion.getLauncherVerName(context));
        // With 5 and 0, "1.2" comes back unchanged.
        assertEquals("1.2", CurrentAppVersion.addSuffixToVerName("1.2", 5, 0));
        // no private_config.json: the maximum stays 0, so version 7 needs no cleanup
        PrivateConfig.mCurrentConfig = null;
        assertFalse(PrivateConfig.getConfig(context).needCleanupBrowserData());
        CurrentAppVersion.mVersionName = null;
    }

    @Test
    public void helpersShareTheGlobalModules() {
        ModuleHelperManager manager = new ModuleHelperManager();
        ModuleHelperManager.ModuleHelperBase helper = new ModuleHelperManager.ModuleHelperBase();
        manager.addHelper("first", helper);
        manager.putGlobalModule(CharSequence.class, "shared");
        helper.putModule(Integer.valueOf(5));
        // A module put on the manager is visible through the helper, and a helper's module is
        // visible through the manager.
        assertEquals("shared", helper.getModule(CharSequence.class));
        assertEquals(Integer.valueOf(5), manager.moduleGetter().quickGet(Integer.class));
        assertSame(helper, manager.getHelper("first"));
        // Lookup goes by the key class: the value stored under CharSequence is not found as
        // String.
        assertNull(helper.getModule(String.class));
    }

    @Test
    public void observerTracksItsActivityState() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        ActivityStatusObserver observer = new ActivityStatusObserver(controller.get());
        assertFalse(observer.isForeground());
        controller.start().resume();
        assertTrue(observer.isForeground());
        // Another activity's lifecycle leaves this observer's state unchanged.
        Robolectric.buildActivity(Activity.class).create().start().resume().pause();
        assertTrue(observer.isForeground());
        controller.pause();
        assertFalse(observer.isForeground());
    }
}
