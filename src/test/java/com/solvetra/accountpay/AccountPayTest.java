package com.solvetra.accountpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;

import com.pelravo.js_view_app.util.AccountPayBridge;
import com.solvetra.jsview.JsPromise;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Account and pay: the bridge with the billing implementation it loads by name, PayParams, MapUtil. */
@RunWith(RobolectricTestRunner.class)
public class AccountPayTest {
    /**
     * The Robolectric application; parseParams fills packageName from this context's package name.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Stands for the script's promise object that JsPromise calls. */
    public static class Promise {
        public final List<String> settled = new ArrayList<>();

        public void resolve(Object value) {
            settled.add("resolve " + value);
        }

        public void reject(Object value) {
            settled.add("reject " + value);
        }
    }

    /**
     * Sets both what the billing side answers for login and the PayState it reports for pay;
     * setAnswers is static, so the receiver is null.
     */
    private static void answers(boolean loggedIn, PayState state) throws Exception {
        // the billing stand-in's own switch; nothing but a test calls it
        Class.forName("unknown").getMethod("setAnswers", boolean.class, PayState.class).invoke(null, loggedIn, state);
    }

    /**
     * Takes the latest settled entry, checks that the text before its first space is "resolve" or
     * "reject", and parses the rest as JSON. Throws if nothing has settled yet.
     */
    private static JSONObject last(Promise promise, String how) throws Exception {
        String settled = promise.settled.get(promise.settled.size() - 1);
        assertEquals(how, settled.substring(0, settled.indexOf(' ')));
        return new JSONObject(settled.substring(settled.indexOf(' ') + 1));
    }

    @After
    public void tearDown() throws Exception {
        // Puts the billing answers back to logged out and normal so each test starts from the same
        // state.
        answers(false, PayState.PAY_STATE_NORMAL);
        // These are static, so clearing them lets the next JsPromise look up resolve and reject on
        // its own promise's class.
        JsPromise.sResolveFunc = null;
        JsPromise.sRejectFunc = null;
    }

    @Test
    public void bridgeLoadsTheBillingImplementationWhichAnswersUnpaidAndNotLoggedIn() throws Exception {
        JsPromise.sResolveFunc = null; // the first promise's class fixes the methods
        JsPromise.sRejectFunc = null;
        AccountPayBridge bridge = AccountPayBridge.createAccountPayBridge(RuntimeEnvironment.getApplication(), null);
        assertNotNull(bridge);
        bridge.init();
        Promise promise = new Promise();

        bridge.login(new JsPromise(promise));
        JSONObject login = last(promise, "reject");
        assertEquals(0, login.getInt("result"));
        assertEquals("not logged in", login.getString("resultMsg"));
        bridge.pay("{\"tradeNum\":\"T1\",\"tradePrice\":\"1.00\"}", new JsPromise(promise));
        assertEquals(0, last(promise, "reject").getInt("result"));

        answers(true, PayState.PAY_STATE_NORMAL);
        bridge.getLoginInfo(new JsPromise(promise));
        assertEquals(1, last(promise, "resolve").getInt("result"));
        // Logged in, but a normal state still rejects, and resultCode carries that state's numeric
        // value.
        bridge.pay("{\"tradeNum\":\"T1\"}", new JsPromise(promise));
        assertEquals(PayState.PAY_STATE_NORMAL.state, last(promise, "reject").getInt("resultCode"));

        answers(true, PayState.PAY_STATE_PAID2);
        // orderAmount is accepted as the price key, and the resolve echoes tradeNum back.
        bridge.pay("{\"tradeNum\":\"T2\",\"orderAmount\":\"3.00\"}", new JsPromise(promise));
        JSONObject paid = last(promise, "resolve");
        assertEquals(1, paid.getInt("result"));
        assertEquals("T2", paid.getString("tradeNum"));

        // Input that is not JSON rejects with "error json " followed by the raw text.
        bridge.pay("not json", new JsPromise(promise));
        assertEquals("error json not json", last(promise, "reject").getString("resultMsg"));
    }

    @Test
    public void parseTakesKnownKeysOutOfTheMapAndKeepsAnyPriceKey() {
        Map<String, Object> params = new HashMap<>();
        params.put("tradeNum", "T1");
        params.put("orderAmount", "9.90");
        params.put("goodsName", "film");
        params.put("extra", 5);
        // parseParams removes each key it recognises from the caller's map; unknown keys such as
        // "extra" stay.
        PayParams parsed = PayParams.parseParams(context, params);
        assertEquals("T1", parsed.tradeNum);
        assertEquals("9.90", parsed.tradePrice);
        assertEquals("film", parsed.goodsName);
        assertEquals(context.getPackageName(), parsed.packageName);
        assertEquals(Map.of("extra", 5), params);

        // tradeNum was removed by the first parse, so it is null now. With both price keys
        // present, tradePrice wins: "2.00" rather than "1.00".
        params.put("trxAmount", "1.00");
        params.put("tradePrice", "2.00");
        params.put("appName", "Shop");
        parsed = PayParams.parseParams(context, params);
        assertEquals("2.00", parsed.tradePrice);
        assertEquals("Shop", parsed.appName);
        assertNull(parsed.tradeNum);
    }

    @Test
    public void mapUtilNamesTheMissingKey() {
        Map<String, Object> params = new HashMap<>();
        params.put("token", "abc");
        assertEquals("abc", MapUtil.getValue(params, "token"));
        try {
            // A missing key throws a RuntimeException whose message is "<key> is null".
            MapUtil.getValue(params, "tradeNum");
            fail();
        } catch (RuntimeException e) {
            assertEquals("tradeNum is null", e.getMessage());
        }
    }
}
