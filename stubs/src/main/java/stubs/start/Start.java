package stubs.start;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.WindowManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelravo.chmarket.MainActivity;
import com.pelravo.js_view_app.JSViewApp;
import com.solvetra.jsview.JsView;
import com.solvetra.jsview.loader.LoaderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;

import stubs.UpdateServer;
import stubs.discovery.DiscoveryServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README "Start"): plays the Android host's part under Robolectric and nothing more. It
 * starts the discovery-server stand-in on the registry file given (start.registry), points the
 * JSViewApp config "domain" at it, builds the launcher Activity (start.component=launcher) or
 * MainService (start.component=service) with an Intent made from start.url (an app id URL,
 * jsvhttp://, jsvconfig:// or http:// URL; empty for the default app), runs the main looper for
 * start.seconds, and prints the screen's view tree (and any dialog's) with its texts and the log. Android's binding of
 * the core loader service is done here too, with the update-server stand-in serving the cores of
 * the folder start.cores.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        String url = System.getProperty("start.url", "");
        String component = System.getProperty("start.component", "launcher");
        File registry = new File(System.getProperty("start.registry", "stubs/start/apps.json"));
        int seconds = Integer.parseInt(System.getProperty("start.seconds", "5"));

        DiscoveryServer discovery = new DiscoveryServer(registry).start();
        JSViewApp.getInstance().setConfig(JSViewApp.CONFIG_DOMAIN, discovery.getDomain());
        JSViewApp.getInstance().setConfig(JSViewApp.CONFIG_DISABLE_BI_LOG, true);

        Intent intent = new Intent();
        if (url.startsWith("jsv")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        } else if (!url.isEmpty()) {
            intent.putExtra("URL", url);
        }

        // The device is on a wired network.
        NetworkInfo ethernet = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(ethernet, "mTypeName", "ETHERNET");
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ethernet);

        // Android binds the JS view core loader service the app declares; its update server is the
        // stand-in, serving the cores of start.cores.
        Intent loader = new Intent("qcode.service.enable_jsview").setPackage(RuntimeEnvironment.getApplication().getPackageName());
        LoaderService loaderService = Robolectric.buildService(LoaderService.class, loader).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(loader,
                new ComponentName(RuntimeEnvironment.getApplication(), LoaderService.class), loaderService.onBind(loader));
        // The installer hands the app its native libraries: the engine and renderer stand-ins.
        String natives = new File("target/native").getAbsolutePath();
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = natives;
        // The host ships the core in the app (001_com's JsViewCore, version 810883) and points the
        // loader at it with the internal command SJWDI: a slot with no dex path, loaded by the
        // app's own class loader.
        File js = new File(RuntimeEnvironment.getApplication().getFilesDir(), "jsview-js");
        js.mkdirs();
        android.os.Bundle command = new android.os.Bundle();
        command.putString("id", "SJWDI");
        command.putString("systemJsDir", js.getAbsolutePath());
        command.putString("v8Dir", natives);
        command.putString("forgeDir", natives);
        command.putString("coreVersion", "810883");
        JsView.getInternalClass("IC").getMethod("request", android.os.Bundle.class).invoke(null, command);
        File cores = new File(System.getProperty("start.cores", "stubs/start/cores"));
        cores.mkdirs();
        UpdateServer updateServer = new UpdateServer(cores);
        JsView.changeCoreUpdateUrl(updateServer.versionUrl());

        View screen;
        if (component.equals("service")) {
            Class<? extends Service> serviceClass = Class.forName("com.pelravo.service.MainService").asSubclass(Service.class);
            intent.setClass(RuntimeEnvironment.getApplication(), serviceClass);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.SYSTEM_ALERT_WINDOW);
            Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
            run(seconds);
            WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
            java.util.List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
            screen = windows.isEmpty() ? null : windows.get(0);
        } else {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
            run(seconds);
            Activity activity = controller.get();
            screen = activity.getWindow().getDecorView();
        }

        StringBuilder out = new StringBuilder("== screen\n");
        dump(screen, 0, out);
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                out.append("== dialog\n");
                dump(dialog.getWindow().getDecorView(), 0, out);
            }
        }
        out.append("== log\n");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            out.append(item.tag).append(": ").append(item.msg).append('\n');
        }
        System.out.print(out);
        discovery.stop();
        updateServer.close();
    }

    private static void run(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void dump(View view, int depth, StringBuilder out) {
        if (view == null) {
            out.append("(nothing)\n");
            return;
        }
        for (int i = 0; i < depth; i++) {
            out.append("  ");
        }
        out.append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Exception e) {
                out.append(" #").append(view.getId());
            }
        }
        if (view.getVisibility() != View.VISIBLE) {
            out.append(view.getVisibility() == View.GONE ? " (gone)" : " (invisible)");
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        }
        out.append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), depth + 1, out);
            }
        }
    }
}
