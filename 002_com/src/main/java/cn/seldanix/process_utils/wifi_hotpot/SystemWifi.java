/*
 * Builds a JSON string that describes this device's network state for a given device name. The
 * constructor fetches the Wi-Fi and connectivity services once, and collectLocalWifiInfo reads
 * them to record whether the hotspot is on. When the hotspot is off, it also records whether a
 * link is up and whether it is Ethernet or Wi-Fi. For Wi-Fi, it adds the IP, the SSID and the key
 * type of the matching saved network, which getSavedWifiConfiguration looks up.
 */
package cn.seldanix.process_utils.wifi_hotpot;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import cn.seldanix.process_utils.SystemInfo;

import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemWifi {
    public static final String TAG = "SystemWifi";

    public WifiManager mWifiManager;

    public Context mContext;

    public ConnectivityManager mConnManager;

    public SystemWifi(Context ctx) {
        mContext = ctx;
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        mConnManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
    
    /**
     * Wraps the name in double quotes before a case-insensitive match against each saved SSID, so
     * MyNet is compared as "MyNet". The first match is returned; null comes back when the saved
     * list is null or nothing matches.
     */
    private WifiConfiguration getSavedWifiConfiguration(String ssid){
        Log.i(TAG, "getSavedWifiConfiguration SSID=" + ssid);
        
        WifiConfiguration saved_conf = null;
        
        //get configure
        ssid = "\"" + ssid + "\"";
        List<WifiConfiguration> cList = mWifiManager.getConfiguredNetworks();
        if (cList == null) {
            return saved_conf;
        }
        
        for (WifiConfiguration c : cList) {
            if (c.SSID.equalsIgnoreCase(ssid)) {
                saved_conf = c;
                break;
            }
        }
        
        return saved_conf;
    }

    /**
     * The hotspot check is looked up by name through reflection; if the method is missing or the
     * call throws, the hotspot is treated as off.
     */
    private boolean isWifiApEnabled() {
        // method to check Hotspot on or off
        try {
            Method method = mWifiManager.getClass().getMethod("isWifiApEnabled");
            method.setAccessible(true);
            return (Boolean) method.invoke(mWifiManager);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Every value is stored as a string, with "1"/"0" flags, and a null deviceName is recorded as
     * "unknown". In hotspot mode only dev_name and AP_mode are filled.
     */
    public String collectLocalWifiInfo(String deviceName) {
        try {
            JSONObject wifiInfo = new JSONObject();
            
            if(deviceName != null){
                wifiInfo.put("dev_name", deviceName);
            } else {
                wifiInfo.put("dev_name", "unknown");
            }
            
            if (isWifiApEnabled()) {
                wifiInfo.put("AP_mode", "1");
            } else {
                wifiInfo.put("AP_mode", "0");

                NetworkInfo eth0 = mConnManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
                NetworkInfo wlan0 = mConnManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                // Ethernet is checked first, so when both links report CONNECTED, isWifi is "0"
                // and no Wi-Fi details are added.
                if ((eth0 != null && eth0.getState() == NetworkInfo.State.CONNECTED)
                        || (wlan0 != null && wlan0.getState() == NetworkInfo.State.CONNECTED)) {
                    wifiInfo.put("hasNet", "1");
                    
                    if (eth0 != null && eth0.getState() == NetworkInfo.State.CONNECTED) {
                        wifiInfo.put("isWifi", "0");
                    } else {
                        wifiInfo.put("isWifi", "1");
                        String localIp = SystemInfo.getIPAddress(true);
                        wifiInfo.put("IP", localIp);
                        
                        // Retrieve information about connected AP
                        WifiInfo wifi_conn = mWifiManager.getConnectionInfo();
                        
                        String currentAP = wifi_conn.getSSID();
                        wifi_conn.getIpAddress();
                        
                        // Strips the quotes so getSavedWifiConfiguration can add them back exactly
                        // once; for example, "Home" with quotes becomes Home and is then matched
                        // as "Home".
                        currentAP = currentAP.replaceAll("\"","");
                        WifiConfiguration saved_conf = getSavedWifiConfiguration(currentAP);
                        // With no saved match, the result keeps dev_name, AP_mode, hasNet, isWifi
                        // and IP but has no SSID or KeyMgmt.
                        if(saved_conf == null){
                            Log.e(TAG,"getLocalWifiInfo() saved_conf is null");
                            return wifiInfo.toString();
                        }
                        
                        wifiInfo.put("SSID", currentAP);
                        
                        // The key type is picked in order: a WEP key at the transmit index, then a
                        // pre-shared key, otherwise NONE.
                        if (saved_conf.wepKeys[saved_conf.wepTxKeyIndex] != null) {
                            wifiInfo.put("KeyMgmt", "WEP");
                        } else if (saved_conf.preSharedKey != null) {
                            wifiInfo.put("KeyMgmt", "WPA-PSK");
                        } else {
                            wifiInfo.put("KeyMgmt", "NONE");
                        }
                    }
                } else {
                    wifiInfo.put("hasNet", "0");
                }
                
                
            }
            
            Log.i(TAG, "getLocalWifiInfo wifiInfo=" + wifiInfo.toString());
            return wifiInfo.toString();
        } catch (JSONException e) {
            // Any JSON failure gives an empty object rather than a partial result.
            Log.e(TAG, "getLocalWifiInfo JSON error");
            return "{}";
        }
    }

}
