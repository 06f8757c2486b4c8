/*
 * Exposes an account and payment implementation to JavaScript in a web view under the name
 * "jAccountPayBridge". The implementation is created by reflection, and if that fails no bridge is
 * registered. The exposed methods forward to the shared IAccountPay instance, together with the
 * stored Application and Activity. The asynchronous calls (login, pay, getLoginInfo) wrap the
 * page's JsPromise in a JsPayCallback, which settles it with a JSON string: "result" is 1 on
 * success and 0 on failure.
 */
package com.pelravo.js_view_app.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.solvetra.accountpay.IAccountPay;
import com.solvetra.accountpay.IAccountPayCallback;
import com.solvetra.jsview.JsPromise;
import com.pelravo.js_view_app.MiniApp;
import com.pelravo.js_view_app.view.JSViewItem;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountPayBridge {
    public static final String TAG = "AccountPayBridge";
    public IAccountPay mAccountPay = null;
    public Activity mActivity;
    public Application mApplication;

    public AccountPayBridge(Application app, Activity activity, IAccountPay accountPay) {
        mAccountPay = accountPay;
        mApplication = app;
        mActivity = activity;
    }

    /**
     * Loads the implementation class by a fixed name and calls its public no-argument constructor.
     * Any exception (missing class, no such constructor, or a type that is not IAccountPay) is
     * swallowed, which leaves accountPay null, so the method returns null instead of throwing.
     */
    public static AccountPayBridge createAccountPayBridge(Application app, Activity activity) {
        IAccountPay accountPay = null;
        try {
            Class accountPayCls = Class.forName("unknown");
            Constructor constructor = accountPayCls.getConstructor();
            accountPay = (IAccountPay) constructor.newInstance();
        } catch (Exception e) {
        }

        if (accountPay == null) {
            return null;
        } else {
            return new AccountPayBridge(app, activity, accountPay);
        }
    }

    /**
     * Returns null when the item or its web view is absent, or when no implementation could be
     * created. Callers must check for null before calling release.
     */
    public static AccountPayBridge enableBridge(JSViewItem jsvi, Application app, Activity activity) {
        if (jsvi == null || jsvi.getJsView() == null) {
            Log.e(TAG, "Error: invalid jsview");
            return null;
        }

        AccountPayBridge bridge = createAccountPayBridge(app, activity);
        if (bridge != null) {
            jsvi.getJsView().addJavascriptInterface(bridge, "jAccountPayBridge");
        } else {
            Log.w(TAG, "AccountPayBridge is null");
        }

        return bridge;
    }

    @JavascriptInterface
    public void init() {
        mAccountPay.init(mApplication, mActivity);
    }

    @JavascriptInterface
    public String getPlatformName() {
        return mAccountPay.getPlatformName();
    }

    @JavascriptInterface
    public void login(JsPromise promise) {
        mAccountPay.login(new JsPayCallback(promise));
    }

    @JavascriptInterface
    public void gotoUserCenter() {
        mAccountPay.gotoUserCenter(mActivity);
    }

    /**
     * Copies each key of the JSON object into a HashMap. opt keeps each value's parsed type, so
     * {"price":6,"name":"x"} gives an Integer 6 and a String "x". When the JSON is malformed, pay
     * is never called, and the promise is rejected with result 0 and a message that contains the
     * raw input.
     */
    @JavascriptInterface
    public void pay(String jsonProduct, JsPromise promise) {
        try {
            JSONObject jprodObj = new JSONObject(jsonProduct);
            Iterator<String> iter = jprodObj.keys();
            HashMap<String, Object> product = new HashMap<>();
            String key;

            // 创建键值对
            while (iter.hasNext()) {
                key = iter.next();
                Object obj = jprodObj.opt(key); // 不解析成 String 类型
                product.put(key, obj);
            }

            mAccountPay.pay(product, new JsPayCallback(promise));
        } catch (JSONException e) {
            // invalid json
            e.printStackTrace();
            JSONObject resJobj = new JSONObject();
            try {
                resJobj.put("result", 0);
                resJobj.put("resultMsg", "error json "+jsonProduct);
            } catch (JSONException ee) {
                ee.printStackTrace();
            }
            promise.reject(resJobj.toString());
        }
    }

    @JavascriptInterface
    public void getLoginInfo(JsPromise promise) {
        mAccountPay.getLoginInfo(new JsPayCallback(promise));
    }


    public static class JsPayCallback implements IAccountPayCallback {
        public JsPromise promise;

        public JsPayCallback(JsPromise promise) {
            this.promise = promise;
        }

        /**
         * For a Bundle {uid:"42"}, this resolves {"result":1,"uid":"42"}. A null Bundle gives
         * {"result":1}. A Bundle key named "result" overwrites the 1. If any put throws, the
         * exception is printed and the promise is left unsettled.
         */
        @Override
        public void onCallback(Bundle data) {
            JSONObject resJobj = new JSONObject();
            try {
                resJobj.put("result", 1);
                if (data != null) {
                    for (String key : data.keySet()) {
                        resJobj.put(key, data.get(key));
                    }
                }
                promise.resolve(resJobj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFail(String message, int code) {
            JSONObject resJobj = new JSONObject();
            try {
                resJobj.put("result", 0);
                resJobj.put("resultMsg", message);
                resJobj.put("resultCode", code);
                promise.reject(resJobj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }



    /**
     * Unlike the JSViewItem overload, this one does not check its target for null before
     * registering the bridge.
     */
    public static AccountPayBridge enableBridge(MiniApp app, Application application, Activity activity) {
        AccountPayBridge bridge = createAccountPayBridge(application, activity);
        if (bridge != null) {
            app.addJavascriptInterface(bridge, "jAccountPayBridge");
        } else {
            Log.w(TAG, "AccountPayBridge is null");
        }
        return bridge;
    }

    /**
     * mAccountPay is assigned only in the constructor, and createAccountPayBridge passes it only
     * when it is non-null.
     */
    public void release() {
        mAccountPay.release();
    }
}
