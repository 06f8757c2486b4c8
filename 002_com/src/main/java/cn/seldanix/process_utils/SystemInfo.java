package cn.seldanix.process_utils;

import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Device facts used by the pairing helpers of this package.
 */
public class SystemInfo {
    public static final String TAG = "SystemInfo";

    /**
     * Returns the first address of this device that is not loopback, IPv4 when useIPv4 is true,
     * else IPv6 (without the "%interface" zone). Returns null when there is none.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                for (Enumeration<InetAddress> addrs = en.nextElement().getInetAddresses(); addrs.hasMoreElements(); ) {
                    InetAddress address = addrs.nextElement();
                    // The second test is true exactly for an address of the family not asked for.
                    if (address.isLoopbackAddress() || (address instanceof Inet4Address) != useIPv4) {
                        continue;
                    }
                    String ip = address.getHostAddress();
                    int zone = ip.indexOf('%');
                    // The first match in enumeration order wins. A zone suffix is cut, so
                    // "fe80::1%wlan0" becomes "fe80::1".
                    return zone < 0 ? ip : ip.substring(0, zone);
                }
            }
        } catch (SocketException ex) {
            Log.e(TAG, "getIPAddress: " + ex);
        }
        return null;
    }
}
