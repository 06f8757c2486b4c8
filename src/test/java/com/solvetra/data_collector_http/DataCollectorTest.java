package com.solvetra.data_collector_http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.solvetra.data_collector_common.RsaEncrypt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataCollectorTest {
    @Test
    public void logBuilderAppendsEncodedValuesAndDropsEmptyOnes() {
        LogBuilder builder = LogBuilder.getBuilder(1);
        builder.put("event", "a b&c");
        builder.put("empty", "");
        builder.put("none", null);
        assertTrue(builder.mBaseUrl.startsWith(LogBuilder.URL_MAP.get(1) + "&__topic__="));
        assertTrue(builder.mBaseUrl.endsWith("&event=a+b%26c"));
        assertFalse(builder.mBaseUrl.contains("empty="));
        assertNull(LogBuilder.getBuilder(7));
    }

    @Test
    public void rsaEncryptWritesOneBlockPerPayloadChunk() {
        StringBuilder raw = new StringBuilder();
        for (int i = 0; i < 500; i++) {
            raw.append('x');
        }
        byte[] encrypted = Base64.decode(RsaEncrypt.encrypt(raw.toString()), Base64.DEFAULT);
        assertEquals(3 * RsaEncrypt.CONST_BLOCK_MAX_LEN, encrypted.length);
        assertEquals("", RsaEncrypt.encrypt(""));
    }
}
