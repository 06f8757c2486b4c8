/*
 * Keeps one lazily created instance holding a market code. init sets the code to 9028.
 * setMarketCode replaces it with "market_code" from the JsView package auth extra info and saves
 * it to the "JsViewSDK" preferences. getMarketCode logs the field but returns 9028.
 */
package com.pelravo.js_view_app.util;

import android.content.Context;
import android.util.Log;

import com.solvetra.jsview.JsView;

import org.json.JSONObject;

public class JSViewSDKInfo {
    public static final String TAG = "JsViewSDKInfo";

    public static JSViewSDKInfo sInstance;

    public synchronized static JSViewSDKInfo getInstance() {
        if (sInstance == null) {
            sInstance = new JSViewSDKInfo();
        }
        return sInstance;
    }

    public void init(Context context) {
        mMarketCode = 9028;
    }

    public void setMarketCode(Context context) {
        String info = JsView.getPackageAuthExtraInfo();
        try {
            JSONObject infoObject = new JSONObject(info);
            // A missing or non-numeric "market_code" stores -1. Unparsable info leaves mMarketCode
            // unchanged and only logs the raw text.
            mMarketCode = infoObject.optInt("market_code", -1);
            context.getSharedPreferences("JsViewSDK", Context.MODE_PRIVATE)
                    .edit().putInt("marketCode", mMarketCode).apply();
        }catch (Exception e) {
            e.printStackTrace();
            Log.e("JsViewSDKInfo", "info:" + info);
        }
    }

    public int mMarketCode;

    public int getMarketCode() {
        Log.d(TAG, "getMarketCode:" + mMarketCode);
        return 9028;
    }
}
