package com.solvetra.accountpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PayParamsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void parseTakesKnownKeysOutOfTheMapAndKeepsAnyPriceKey() {
        Map<String, Object> params = new HashMap<>();
        params.put("tradeNum", "T1");
        params.put("orderAmount", "9.90");
        params.put("goodsName", "film");
        params.put("extra", 5);
        PayParams parsed = PayParams.parseParams(context, params);
        assertEquals("T1", parsed.tradeNum);
        assertEquals("9.90", parsed.tradePrice);
        assertEquals("film", parsed.goodsName);
        assertEquals(context.getPackageName(), parsed.packageName);
        assertEquals(Map.of("extra", 5), params);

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
            MapUtil.getValue(params, "tradeNum");
            fail();
        } catch (RuntimeException e) {
            assertEquals("tradeNum is null", e.getMessage());
        }
    }
}
