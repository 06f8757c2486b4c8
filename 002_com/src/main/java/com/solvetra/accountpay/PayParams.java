/*
 * Converts a loosely typed request map into a PayParams made of string fields for payment calls.
 * appName and packageName are read without being removed, and fall back to the app's own label and
 * package name taken from the Context. Every other recognised key is removed from the caller's map
 * as it is copied. Afterwards the map holds only keys this class does not consume, plus appName
 * and packageName if they were given.
 */
package com.solvetra.accountpay;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.Map;

public class PayParams {
    public String tradeNum;
    public String productId;
    public String token;
    public String tradePrice;
    public String appName;
    public String packageName;
    public String goodsName;
    public String goodsDesc;
    public String goodsPrice;
    public String goodsId;
    public String goodsCount;
    public String notifyUrl;

    public String productCode;
    public String planId;
    public String productAvailDays;
    public String body;
    public String subTradeNo;
    public String status;
    public String appCode;
    public String productType;

    /**
     * Mutates params, so pass a copy if the caller still needs the consumed entries. A null map
     * throws NullPointerException; a null Context throws only when appName or packageName is
     * missing from the map.
     */
    public static PayParams parseParams(Context context, Map<String, Object> params) {
        PayParams ret = new PayParams();
        if (params.get("appName") != null) {
            // toString accepts a value of any type here, unlike the String casts further down.
            ret.appName = params.get("appName").toString();
        } else {
            try {
                PackageManager pm = context.getPackageManager();
                ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                ret.appName = pm.getApplicationLabel(ai).toString();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // If the label lookup fails, the name becomes an empty string rather than null.
                ret.appName = "";
            }
        }
        if (params.get("packageName") != null) {
            ret.packageName = params.get("packageName").toString();
        } else {
            ret.packageName = context.getPackageName();
        }

        // Each cast throws ClassCastException if the caller stored a non-String value, such as an
        // Integer, under that key; a missing key simply yields null.
        ret.tradeNum = (String) params.remove("tradeNum");
        ret.productId = (String) params.remove("productId");
        ret.token = (String) params.remove("token");
        // All three price keys are removed from the map; "tradePrice" wins, then "orderAmount",
        // then "trxAmount".
        String trxAmount = (String) params.remove("trxAmount");
        String orderAmount = (String) params.remove("orderAmount");
        ret.tradePrice = (String) params.remove("tradePrice");
        // For example, with tradePrice absent, orderAmount "10" and trxAmount "5", tradePrice
        // becomes "10"; with all three absent it stays null.
        if (ret.tradePrice == null) {
            ret.tradePrice = orderAmount != null ? orderAmount : trxAmount;
        }
        ret.goodsName = (String) params.remove("goodsName");
        ret.goodsPrice = (String) params.remove("goodsPrice");
        ret.goodsDesc = (String) params.remove("goodsDesc");
        ret.goodsId = (String) params.remove("goodsId");
        ret.goodsCount = (String) params.remove("goodsCount");
        ret.notifyUrl = (String) params.remove("notifyUrl");

        ret.productCode = (String) params.remove("productCode");
        ret.planId = (String) params.remove("planId");
        ret.productAvailDays = (String) params.remove("productAvailDays");
        ret.body = (String) params.remove("body");
        ret.subTradeNo = (String) params.remove("subTradeNo");
        ret.status = (String) params.remove("status");
        ret.appCode = (String) params.remove("appCode");
        ret.productType = (String) params.remove("productType");
        return ret;
    }
}
