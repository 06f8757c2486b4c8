package cn.seldanix.process_utils.wifi_hotpot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** LAN pairing: TCP messaging over loopback, the Wi-Fi JSON, NSD registration and discovery. */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    private final BlockingQueue<String> serverEvents = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> clientEvents = new LinkedBlockingQueue<>();

    /**
     * Five seconds per event; "timeout" instead of null keeps a failed assertEquals readable.
     */
    private String next(BlockingQueue<String> queue) throws InterruptedException {
        String event = queue.poll(5, TimeUnit.SECONDS);
        return event == null ? "timeout" : event;
    }

    /** A string server listening on a free port, and a client connected to it as client 2. */
    private SocketServer listeningStringServer() throws Exception {
        // Port 0 lets the system choose a free port; getPort() then gives the real one.
        SocketServer server = SocketServer.newInstance(0, new SocketServer.ServerMsgListener() {
            public void handlerClientOnline(int clientId, String peerAddress) { serverEvents.add("online " + clientId + " " + peerAddress); }
            public void handlerClientOffline(int clientId) { serverEvents.add("offline " + clientId); }
            public void handlerHotMsg(int clientId, String msg) { serverEvents.add(clientId + ":" + msg); }
            public void handlerErorMsg(String msg) { serverEvents.add("error " + msg); }
        });
        server.beginListen();
        // Server success comes through handlerHotMsg with client id 0, hence the "0:" prefix.
        assertEquals("0:" + Global.INT_SERVER_SUCCESS, next(serverEvents));
        return server;
    }

    private SocketClient connectedStringClient(SocketServer server) throws Exception {
        SocketClient client = SocketClient.newInstance("127.0.0.1", server.getPort(), new SocketClient.ClientMsgListener() {
            public void handlerHotMsg(String msg, SocketClient socketClient) { clientEvents.add(msg); }
            public void handlerErorMsg(String msg) { clientEvents.add("error " + msg); }
        });
        client.connectServer();
        assertEquals(Global.INT_CLIENT_SUCCESS, next(clientEvents));
        // Right after connecting, the client receives an "IPAddress:" JSON message naming its
        // local address.
        assertTrue(next(clientEvents).startsWith("IPAddress:{\"local\":\"127.0.0.1\""));
        // The first client here gets id 2, which every test below relies on.
        assertEquals("online 2 127.0.0.1", next(serverEvents));
        return client;
    }

    @Test
    public void serverAndClientExchangeStrings() throws Exception {
        SocketServer server = listeningStringServer();
        SocketClient client = connectedStringClient(server);

        client.sendMsg("hello server");
        assertEquals("2:hello server", next(serverEvents));
        server.sendMsgToClient(2, "hello client");
        assertEquals("hello client", next(clientEvents));

        client.clearClient();
        // clearClient reports CLIENT_CONN_STOP to its own listener, and the server then sees the
        // client go offline.
        assertEquals(Global.CLIENT_CONN_STOP, next(clientEvents));
        assertEquals("offline 2", next(serverEvents));
        server.clearServer();
    }

    @Test
    public void aBlankLineTakesTheClientOfflineAndStopsItsConnection() throws Exception {
        SocketServer server = listeningStringServer();
        SocketClient client = connectedStringClient(server);

        // The server treats an empty line as a disconnect and the client connection stops as well.
        client.sendMsg("");
        assertEquals("offline 2", next(serverEvents));
        assertEquals(Global.CLIENT_CONN_STOP, next(clientEvents));
        client.clearClient();
        server.clearServer();
    }

    @Test
    public void serverAndClientExchangeBytes() throws Exception {
        SocketServer server = SocketServer.newInstance(0, new SocketServer.ServerBytesMsgListener() {
            public void handlerClientOnline(int clientId) { serverEvents.add("online " + clientId); }
            public void handlerClientOffline(int clientId) { serverEvents.add("offline " + clientId); }
            public void handlerInternalMsg(int eventType, String msg) { serverEvents.add(msg); }
            public void handlerBytesMsg(int clientId, byte[] buff, int size) { serverEvents.add(clientId + ":" + new String(buff, 0, size)); }
            public void handlerErorMsg(String msg) { serverEvents.add("error " + msg); }
        });
        server.beginListen();
        // With a bytes listener, success comes through handlerInternalMsg, without an id prefix.
        assertEquals(Global.INT_SERVER_SUCCESS, next(serverEvents));

        SocketClient client = SocketClient.newInstance("127.0.0.1", server.getPort(), new SocketClient.ClientBytesMsgListener() {
            public void handlerBytesMsg(byte[] bytes, int len) { clientEvents.add(new String(bytes, 0, len)); }
            public void handlerInternalMsg(String msg) { clientEvents.add(msg); }
            public void handlerErorMsg(String msg) { clientEvents.add("error " + msg); }
        });
        client.connectServer();
        assertEquals(Global.INT_CLIENT_SUCCESS, next(clientEvents));
        // The bytes client also gets the IPAddress message, through handlerInternalMsg.
        next(clientEvents); // IPAddress
        assertEquals("online 2", next(serverEvents));

        client.sendBytesMsg(new byte[]{'a', 'b', 'c'});
        assertEquals("2:abc", next(serverEvents));
        server.sendBytesMsgToClient(2, new byte[]{'x', 'y'});
        assertEquals("xy", next(clientEvents));
        client.clearClient();
        server.clearServer();
    }

    @Test
    public void bindFailureIsReportedAndFreesTheServerLock() throws Exception {
        // Keeps the port bound on loopback for the whole block, so the server's bind must fail.
        try (ServerSocket taken = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            taken.setReuseAddress(false);
            SocketServer server = SocketServer.newInstance(taken.getLocalPort(), new SocketServer.ServerMsgListener() {
                public void handlerClientOnline(int clientId, String peerAddress) { }
                public void handlerClientOffline(int clientId) { }
                public void handlerHotMsg(int clientId, String msg) { serverEvents.add(msg); }
                public void handlerErorMsg(String msg) { serverEvents.add("error " + msg); }
            });
            server.beginListen();
            assertEquals("error " + Global.INT_SERVER_FAIL, next(serverEvents));
            // A failed bind must release serverLock, or a later beginListen could not run.
            assertFalse(server.serverLock.isLocked());
        }

        // Port 1 on loopback is expected to have no listener, so the connect is refused.
        SocketClient client = SocketClient.newInstance("127.0.0.1", 1, new SocketClient.ClientMsgListener() {
            public void handlerHotMsg(String msg, SocketClient socketClient) { clientEvents.add(msg); }
            public void handlerErorMsg(String msg) { clientEvents.add("error " + msg); }
        });
        client.connectServer();
        assertEquals("error " + Global.INT_CLIENT_FAIL, next(clientEvents));
        // A failed connect clears start_connect.
        assertFalse(client.start_connect);
    }

    @Test
    public void wifiInfoJsonNamesNetworkAndKeyType() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Ethernet down and Wi-Fi up give hasNet "1" and isWifi "1".
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_ETHERNET, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_ETHERNET, 0, false, NetworkInfo.State.DISCONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home");
        shadowOf(wifi).setConnectionInfo(info);
        WifiConfiguration conf = new WifiConfiguration();
        // A configured network keeps its SSID in quotes; it must still match the unquoted "home"
        // of the connection info.
        conf.SSID = "\"home\"";
        conf.preSharedKey = "\"secret\"";
        wifi.addNetwork(conf);

        JSONObject json = new JSONObject(new SystemWifi(context).collectLocalWifiInfo("tv"));
        assertEquals("tv", json.getString("dev_name"));
        assertEquals("0", json.getString("AP_mode"));
        assertEquals("1", json.getString("hasNet"));
        assertEquals("1", json.getString("isWifi"));
        assertEquals("home", json.getString("SSID"));
        // WPA-PSK comes from the configured network having a pre-shared key; the key itself must
        // never reach the JSON.
        assertEquals("WPA-PSK", json.getString("KeyMgmt"));
        assertFalse(json.toString().contains("secret"));
    }

    @Test
    public void nsdServiceIsRegisteredAndClientReportsMatchingDevices() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Shadow.extract reaches the NSD shadow so registrations and listeners can be inspected.
        ShadowNsdManager nsd = Shadow.extract(context.getSystemService(Context.NSD_SERVICE));
        NsdSystemService service = new NsdSystemService(context, "SeldaNix-tv");
        service.enableService();
        NsdServiceInfo registered = nsd.getRegisteredServiceInfo(service.mRegistrationListener);
        assertEquals("SeldaNix-tv", registered.getServiceName());
        // Registration must carry a real port, not 0.
        assertTrue(registered.getPort() > 0);

        // Only services whose name starts with this prefix are resolved and reported.
        NsdSystemClient client = new NsdSystemClient(context, "SeldaNix", new NsdSystemClient.NsdListener() {
            public void foundDevice(String ipAddress, String deviceName) { clientEvents.add("found " + ipAddress + " " + deviceName); }
            public void removeDevice(String deviceName) { clientEvents.add("removed " + deviceName); }
        });
        client.discoverDevices();
        // Idling runs the discovery-started callback, which sets mDiscoveryStarted.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(client.mDiscoveryStarted);
        assertTrue(nsd.getDiscoveryListeners("_http._udp").contains(client.mDiscoveryListener));

        // what the system does: it finds the registered service and another one, then resolves
        NsdServiceInfo other = new NsdServiceInfo();
        other.setServiceName("Printer");
        other.setServiceType("_http._udp");
        // "Printer" lacks the prefix, so no resolve is started for it (checked below).
        client.mDiscoveryListener.onServiceFound(other);
        client.mDiscoveryListener.onServiceFound(registered);
        assertTrue(nsd.getResolveListeners(registered).contains(client.mResolveListener));
        assertEquals(null, nsd.getResolveListeners(other));
        // The host is set before resolving because foundDevice reports its address.
        registered.setHost(java.net.InetAddress.getLoopbackAddress());
        client.mResolveListener.onServiceResolved(registered);
        assertEquals("found 127.0.0.1 SeldaNix-tv", next(clientEvents));
        // A lost service is reported by its name alone.
        client.mDiscoveryListener.onServiceLost(registered);
        assertEquals("removed SeldaNix-tv", next(clientEvents));

        client.stopDiscover();
        service.disableService();
        // disableService must unregister the service.
        assertEquals(null, nsd.getRegisteredServiceInfo(service.mRegistrationListener));
    }
}
