/*
 * Gives each optional IAccountPay operation a default. The default logs a warning tagged with
 * getPlatformName(). Where the operation takes a callback, it also reports failure at once through
 * onFail("Unsupported", -1). Subclasses still implement init, release, getPlatformName and
 * getSupportFunction, and override only the operations their platform supports.
 */
package com.solvetra.accountpay;

import android.app.Activity;
import android.util.Log;

import java.util.Map;

public abstract class AbsAccountPay implements IAccountPay {
    @Override
    public void login(final IAccountPayCallback callback) {
        Log.w(getPlatformName(), "Unsupported login()");
        // The failure is delivered synchronously, on the caller's thread, before login returns. A
        // null callback throws NullPointerException after the warning has been logged.
        callback.onFail("Unsupported", -1);
    }

    @Override
    public void getLoginInfo(final IAccountPayCallback callback) {
        Log.w(getPlatformName(), "Unsupported getLoginInfo()");
        callback.onFail("Unsupported", -1);
    }

    @Override
    public void getPayLink(final Map<String, Object> params, final IAccountPayCallback callback) {
        Log.w(getPlatformName(), "Unsupported getPayLink()");
        // params is never read by these defaults, so a null or empty map ends in the same -1
        // failure.
        callback.onFail("Unsupported", -1);
    }

    @Override
    public void pay(final Map<String, Object> params, final IAccountPayCallback callback) {
        Log.w(getPlatformName(), "Unsupported pay()");
        callback.onFail("Unsupported", -1);
    }

    @Override
    public void queryPayResult(final Map<String, Object> params, final IAccountPayCallback callback) {
        Log.w(getPlatformName(), "Unsupported queryPayResult()");
        callback.onFail("Unsupported", -1);
    }

    @Override
    public void resetPayState(final Map<String, Object> params, final IAccountPayCallback callback) {
        Log.w(getPlatformName(), "Unsupported resetPayState()");
        callback.onFail("Unsupported", -1);
    }

    @Override
    public void getAutoRenewalLink(final Map<String, Object> params, final IAccountPayCallback callback) {
        Log.w(getPlatformName(), "Unsupported getAutoRenewalLink()");
        callback.onFail("Unsupported", -1);
    }

    @Override
    public void autoRenewal(final Map<String, Object> params, final IAccountPayCallback callback) {
        Log.w(getPlatformName(), "Unsupported autoRenewal()");
        callback.onFail("Unsupported", -1);
    }

    @Override
    public void getEntrustInfo(final Map<String, Object> params, final IAccountPayCallback callback) {
        Log.w(getPlatformName(), "Unsupported getEntrustInfo()");
        callback.onFail("Unsupported", -1);
    }

    /**
     * gotoUserCenter takes no callback, so this default only logs and the caller gets no signal
     * that nothing happened.
     */
    @Override
    public void gotoUserCenter(Activity activity) {
        Log.w(getPlatformName(), "Unsupported gotoUserCenter()");
    }
}
