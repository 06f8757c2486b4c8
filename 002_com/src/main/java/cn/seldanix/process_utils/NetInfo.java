package cn.seldanix.process_utils;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * The device's address on the local network: the Wi-Fi address, else the first IPv4 address of
 * any other interface (e.g. Ethernet).
 */
public class NetInfo {
    public String ip = "0.0.0.0";
    /**
     * Always 24 here; nothing in this class derives it from the network.
     */
    public int cidr = 24;

    public NetInfo(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // An address of 0 means Wi-Fi has no address, which leads to the other interfaces.
        int wifiIp = (wifi == null || wifi.getConnectionInfo() == null) ? 0 : wifi.getConnectionInfo().getIpAddress();
        if (wifiIp != 0) {
            // WifiInfo keeps the address with its first byte lowest
            ip = (wifiIp & 0xff) + "." + ((wifiIp >> 8) & 0xff) + "." + ((wifiIp >> 16) & 0xff) + "." + ((wifiIp >>> 24) & 0xff);
        } else {
            String other = SystemInfo.getIPAddress(true);
            if (other != null) {
                ip = other;
            }
        }
    }

    @Override
    public int hashCode() {
        return (ip + "/" + cidr).hashCode();
    }

    public static long getUnsignedLongFromIp(String ip) {
        String[] parts = ip.split("\\.");
        long value = 0;
        for (String part : parts) {
            value = (value << 8) | Integer.parseInt(part);
        }
        return value;
    }

    public static String getIpFromLongUnsigned(long ip) {
        return ((ip >> 24) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 8) & 0xff) + "." + (ip & 0xff);
    }
}
