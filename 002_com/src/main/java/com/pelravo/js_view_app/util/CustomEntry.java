/*
 * A mutable map entry whose string key is fixed at construction and whose value starts null until
 * set.
 */
package com.pelravo.js_view_app.util;

import java.util.Map;

public class CustomEntry implements Map.Entry<String, Object> {
    public String mKey;
    public Object mValue;

    public CustomEntry(String key) {
        this.mKey = key;
    }

    @Override
    public Object getValue() {
        return mValue;
    }

    @Override
    public Object setValue(Object object) {
        // Returns the previous value, as Map.Entry requires.
        Object val = mValue;
        mValue = object;
        return val;
    }

    @Override
    public String getKey() {
        return mKey;
    }
}
