/*
 * Reads a threshold from a JSON asset once and compares the app's current version number with it
 * to decide whether browser data needs cleanup. getConfig builds one shared instance whose
 * constructor loads and parses the asset; any read or parse failure is only logged.
 */
package cn.seldanix.process_utils;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class PrivateConfig {
	public static final String TAG = "PrivateConfig";
	public static PrivateConfig mCurrentConfig;
	public static final String CONFIG_FILE = "private_config.json";
	
	/**
	 * Stays 0 when the asset cannot be read or lacks the key.
	 */
	public int mBrowserCleanupMaxver = 0;
	public Context mContext;
	
	public PrivateConfig(Context context) {
		mContext = context;
		try {
			String strProcingInfo = loadStringFromAsset(context);
			JSONObject jsonObject = new JSONObject(strProcingInfo);
			mBrowserCleanupMaxver = jsonObject.getInt("browser_cleanup_maxver");
		} catch (Exception e) {
			Log.e(TAG, "Read configure failed.");
			e.printStackTrace();
		}
	}
	
	public static PrivateConfig getConfig(Context context) {
		// The first context given is kept by the shared instance, and later calls ignore their
		// argument.
		if (null == mCurrentConfig)
			mCurrentConfig = new PrivateConfig(context);
		return mCurrentConfig;
	}
	
	private String loadStringFromAsset(Context context) throws IOException {
		InputStream in = context.getAssets().open(CONFIG_FILE);
		int size = in.available();
		byte[] buffer = new byte[size];
		in.read(buffer);
		in.close();
		return new String(buffer, "UTF-8");
	}
	
	public boolean needCleanupBrowserData() {
		int currentVersion = CurrentAppVersion.getNumberFromVerName(mContext);
		// With a threshold of 12, version 12 needs cleanup and version 13 does not.
		if (currentVersion <= mBrowserCleanupMaxver)
			return true;
		else
			return false;
	}
}
