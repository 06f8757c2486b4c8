/*
 * Fetches a required map value and throws a RuntimeException naming the key when the value is
 * absent or mapped to null.
 */
package com.solvetra.accountpay;

import support.text.util.format.MessageText;

import java.util.Map;

public class MapUtil {
    public static Object getValue( Map<String, Object> params,String key){
        Object value=params.get(key);
        if (value==null){
            throw new RuntimeException(MessageText.buildMessage(key, " is null"));
        }
        return value;
    }
}
