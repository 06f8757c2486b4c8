/*
 * Builds a debug report as query parameters appended to a collector URL and sends it with a
 * background HTTP GET. The constructor seeds a dated __topic__ parameter and the type, optionally
 * adding uuid and mac from SystemInfo. Callers then add pairs with put or putNeedEncode and call
 * emit. The P_ constants are parameter keys for those calls.
 */
package com.solvetra.jsview.common_tools;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DebugLog {
	public static final String TAG = "DebugLog"; 
	/**
	 * The URL already carries a query string, which is why every added pair starts with "&".
	 */
	public String mUrl = "http://log-collector.example/logstores/service-debug-info/track?APIVersion=0.6.0";
	public static final String P_package = "package";
	public static final String P_type = "type";
	public static final String P_content = "content";
	public static final String P_banim = "banim";

	public static final String P_bootTime = "bootTime";
	public static final String P_apkVersion = "apkVersion";
	public static final String P_dexVersion = "dexVersion";
	public static final String P_uptime = "uptime";

	public static final String P_imei = "imei";
	public static final String P_mac = "mac";
	public static final String P_wifi_mac = "wifi_mac";

	public static final String P_time = "time";
	public static final String P_romVersion = "romVersion";
	public static final String P_preid = "preid";
	public static final String P_pid = "pid";

	public static final String P_ro_build_version_incremental = "ro_build_version_incremental";
	public static final String P_ro_product_firmware = "ro_product_firmware";
	public static final String P_ro_build_date_utc = "ro_build_date_utc";
	public static final String P_ro_product_model = "ro_product_model";
	public static final String P_ro_build_host = "ro_build_host";

	public static final String P_marketCode = "marketCode";
	public static final String P_model = "model";
	public static final String P_location = "location";
	public static final String P_uuid = "uuid";

	public DebugLog(String type, boolean util, Context context) {
		putBaseInfo();
		put(P_type, type);
		
		// Both the flag and a non-null context are needed, since the SystemInfo calls take the
		// context.
		if (util && context != null) {
			put(P_uuid, SystemInfo.getNewUUID(context));
			put(P_mac, SystemInfo.getMac(context));
		}

	}
	private void putBaseInfo() {
		// Today's date as yyyy-MM-dd, so reports made on the same day share a topic.
		put("__topic__", new SimpleDateFormat("yyyy-MM-dd",
				Locale.CHINA).format(
						new Date()));
	}
	public void emit() {
		// The request runs on a new thread so the caller never waits on the network; mUrl is read
		// when run executes, so puts made just after emit may still be sent.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				HttpURLConnection urlConnection = null;
				try {
					Log.d(TAG, "send debug log: " + mUrl);
					URL url = new URL(mUrl);
					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setConnectTimeout(5000);
					urlConnection.setReadTimeout(1000);
					// Asking for the response code makes the request go out; the body is ignored
					// and any failure is only logged.
					urlConnection.getResponseCode();
				} catch (Exception e) {
					Log.e(TAG, "Failed to send error log.", e);
				} finally {
					if (urlConnection != null)
						urlConnection.disconnect();
				}
			}
		}).start();
	}
	
	public String get() {
		return mUrl;
	}
	
	public void put(String key, String value) {
		// The value is appended as given; use putNeedEncode for values that may hold characters
		// with meaning in a URL.
		mUrl += "&" + key + "=" + value;
	}
	
	public void putNeedEncode(String key, String value) {
		try {
			// If encoding fails, nothing is appended and only a debug line is logged.
			mUrl += "&" + key + "=" + URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.d(TAG, "Encode failed for key=" + key + " value=" + value);
		}
	}
}
