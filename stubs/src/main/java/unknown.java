/*
 * Stand-in (stubs/) for the billing service's IAccountPay implementation, which is outside code.
 * com.pelravo.js_view_app.util.AccountPayBridge loads its implementation by the class name the code
 * gives ("unknown", in no package), so this stand-in carries that name. It answers unpaid and not
 * logged in; only a test's own call to setAnswers may make it answer otherwise. It grants nothing
 * by itself.
 */

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.solvetra.accountpay.AbsAccountPay;
import com.solvetra.accountpay.IAccountPayCallback;
import com.solvetra.accountpay.MapUtil;
import com.solvetra.accountpay.PayParams;
import com.solvetra.accountpay.PayState;

import java.util.Map;

public class unknown extends AbsAccountPay {
    public static final int CODE_NOT_LOGGED_IN = -2;

    private static boolean sLoggedIn = false;
    private static PayState sPayState = PayState.PAY_STATE_NORMAL;

    private Application mApp;

    /** For tests only: what login and pay answer from now on. */
    public static void setAnswers(boolean loggedIn, PayState payState) {
        sLoggedIn = loggedIn;
        sPayState = payState;
    }

    @Override
    public void init(Application app, Activity activity) {
        mApp = app;
    }

    @Override
    public void release() {
        mApp = null;
    }

    @Override
    public String getPlatformName() {
        return "stand-in";
    }

    @Override
    public String[] getSupportFunction() {
        return new String[]{"login", "getLoginInfo", "pay", "queryPayResult"};
    }

    @Override
    public void login(IAccountPayCallback callback) {
        getLoginInfo(callback);
    }

    @Override
    public void getLoginInfo(IAccountPayCallback callback) {
        if (!sLoggedIn) {
            callback.onFail("not logged in", CODE_NOT_LOGGED_IN);
            return;
        }
        Bundle data = new Bundle();
        data.putBoolean("loggedIn", true);
        callback.onCallback(data);
    }

    @Override
    public void pay(Map<String, Object> params, IAccountPayCallback callback) {
        if (!sLoggedIn) {
            callback.onFail("not logged in", CODE_NOT_LOGGED_IN);
            return;
        }
        PayParams payParams = PayParams.parseParams(mApp, params);
        answer(payParams.tradeNum, callback);
    }

    @Override
    public void queryPayResult(Map<String, Object> params, IAccountPayCallback callback) {
        answer((String) MapUtil.getValue(params, "tradeNum"), callback);
    }

    private void answer(String tradeNum, IAccountPayCallback callback) {
        if (sPayState != PayState.PAY_STATE_PAID2) {
            callback.onFail(sPayState.stateMsg, sPayState.state);
            return;
        }
        Bundle data = new Bundle();
        data.putString("tradeNum", tradeNum);
        data.putInt("state", sPayState.state);
        callback.onCallback(data);
    }
}
