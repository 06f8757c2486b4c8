package cn.seldanix.process_utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Network state (both NetConnectionHelper copies the program uses) and the /24 LAN scan. */
@RunWith(RobolectricTestRunner.class)
public class NetworkStateTest {
    /**
     * The application context from Robolectric, so sendBroadcast reaches receivers the helpers
     * register on it.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    /**
     * Makes a NetworkInfo of the given type the active one; connected also sets isAvailable, so a
     * disconnected network is also unavailable.
     */
    private void network(int type, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, connected,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // newInstance leaves the type name empty, so it is set to the platform name for the type,
        // as a real NetworkInfo reports it.
        ReflectionHelpers.setField(info, "mTypeName", ConnectivityManager.getNetworkTypeName(type));
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /**
     * sendBroadcast only queues delivery on the main looper; idle() runs the receivers so the
     * assertions after it see the new state.
     */
    private void broadcastChange() {
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void helperReportsLinkAndRunsCallbacksWhenConnected() {
        // Clears the singleton so doInit builds a fresh helper and no state from another test
        // leaks in.
        NetConnectionHelper.sInstance = null;
        network(ConnectivityManager.TYPE_WIFI, false);
        NetConnectionHelper.doInit(context);
        // Broadcasts are taken only between onResume and onPause, as the paused check at the end
        // shows.
        NetConnectionHelper.onResume();
        assertFalse(NetConnectionHelper.isConnected());
        assertEquals(NetConnectionHelper.LINK_TYPE_NAME_NONE, NetConnectionHelper.getLinkTypeName());

        List<String> calls = new ArrayList<>();
        Runnable listener = () -> calls.add("status " + NetConnectionHelper.getLinkTypeName());
        NetConnectionHelper.registerNetStatusListener(listener);
        // Without the flag the callback waits for a non-mobile link; with true a mobile link is
        // enough.
        NetConnectionHelper.callWhenNetworkConnected(() -> calls.add("connected"));
        NetConnectionHelper.callWhenNetworkConnected(() -> calls.add("connected, mobile too"), true);

        network(ConnectivityManager.TYPE_MOBILE, true);
        broadcastChange();
        assertEquals(NetConnectionHelper.LINK_TYPE_NAME_MOBILE, NetConnectionHelper.getLinkTypeName());
        // Pending connect callbacks run before the status listeners, and only the mobile-accepting
        // one fires on mobile.
        assertEquals(List.of("connected, mobile too", "status mobile"), calls);

        network(ConnectivityManager.TYPE_ETHERNET, true);
        broadcastChange();
        // Each connect callback runs once: the mobile one does not run again on ethernet.
        assertEquals(List.of("connected, mobile too", "status mobile", "connected", "status ethernet"), calls);

        // When already connected the callback runs at once, before callWhenNetworkConnected
        // returns.
        NetConnectionHelper.callWhenNetworkConnected(() -> calls.add("at once"));
        assertEquals("at once", calls.get(calls.size() - 1));

        NetConnectionHelper.unregisterNetStatusListener(listener);
        NetConnectionHelper.onPause();
        network(ConnectivityManager.TYPE_WIFI, false);
        broadcastChange();
        assertTrue(NetConnectionHelper.isConnected()); // paused: no broadcasts are taken
        // 5 = the four calls above plus "at once"; the unregistered listener adds nothing.
        assertEquals(5, calls.size());
    }

    @Test
    public void jsviewHelperRefreshesOnResume() {
        // The second NetConnectionHelper class keeps its own singleton, so it is reset separately.
        com.solvetra.jsview.common_tools.NetConnectionHelper.sInstance = null;
        network(ConnectivityManager.TYPE_WIFI, false);
        com.solvetra.jsview.common_tools.NetConnectionHelper.doInit(context);
        List<String> calls = new ArrayList<>();
        com.solvetra.jsview.common_tools.NetConnectionHelper.callWhenNetworkConnected(() -> calls.add("connected"));

        // No broadcast is sent: onResume by itself must read the new state and run pending
        // callbacks.
        network(ConnectivityManager.TYPE_WIFI, true);
        com.solvetra.jsview.common_tools.NetConnectionHelper.onResume();
        assertEquals(List.of("connected"), calls);
        assertEquals("wifi", com.solvetra.jsview.common_tools.NetConnectionHelper.getLinkTypeName());
        com.solvetra.jsview.common_tools.NetConnectionHelper.onPause();
    }

    @Test
    public void discoveryScansTheLoopbackSlash24OfTheWifiAddress() throws Exception {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        android.net.wifi.WifiInfo info = ShadowWifiInfo.newInstance();
        ReflectionHelpers.callInstanceMethod(info, "setInetAddress",
                ClassParameter.from(InetAddress.class, InetAddress.getByName("127.0.0.77")));
        shadowOf(wifi).setConnectionInfo(info);

        List<String> found = Collections.synchronizedList(new ArrayList<>());
        ActivityDiscovery discovery = new ActivityDiscovery(context, found::add);
        // The /24 range without the network and broadcast addresses: .1 to .254, 254 hosts.
        assertEquals(NetInfo.getUnsignedLongFromIp("127.0.0.1"), discovery.network_start);
        assertEquals(NetInfo.getUnsignedLongFromIp("127.0.0.254"), discovery.network_end);

        discovery.startDiscovering();
        // Up to 400 × 50 ms = 20 s; idling the main looper delivers the task's callbacks, which
        // the paused looper would otherwise hold.
        for (int i = 0; i < 400 && discovery.mDiscoveryTask.getStatus() != AsyncTask.Status.FINISHED; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One last idle delivers anything the task posted as it finished.
        shadowOf(Looper.getMainLooper()).idle();
        // every address of 127.0.0.0/24 is this machine, so (nearly) all of them answer
        assertTrue(found.size() > 200);
        assertTrue(found.contains("127.0.0.77"));
        assertEquals(found.size(), discovery.hosts.size());
        for (int i = 0; i < found.size(); i++) {
            assertEquals(found.get(i), discovery.hosts.get(i).ipAddress);
            // Hosts are kept in the order they were reported, and each position equals its index.
            assertEquals(i, discovery.hosts.get(i).position);
            assertTrue(found.get(i).matches("127\\.0\\.0\\.([1-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-4])"));
        }
        discovery.stopDiscovering();
        // stopDiscovering drops the task reference.
        assertEquals(null, discovery.mDiscoveryTask);
    }
}
