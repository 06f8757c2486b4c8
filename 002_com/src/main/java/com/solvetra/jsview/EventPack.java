/*
 * Assembles a nested JSON object for an event: plain values go straight into json, while child
 * EventPacks are kept by key and only turned into JSON when toJson runs. All put overloads return
 * this so calls can be chained, and a bad value is logged and skipped instead of thrown.
 */
package com.solvetra.jsview;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventPack {

    /**
     * Children are held by reference, so changes made to a child after it is added still show up
     * in the next toJson.
     */
    public Map<String, EventPack> subPacks = new HashMap<String, EventPack>();
    public JSONObject json;

    public static String version = "1.0";

    public EventPack() {
        json = new JSONObject();
    }

    /**
     * Recurses through children, writing each one's JSON under its key into this pack's own json,
     * and returns that same object, not a copy.
     */
    public JSONObject toJson() {
        for (String k : subPacks.keySet()) {
            EventPack subPack = subPacks.get(k);
            JSONObject subJson = subPack.toJson();
            try {
                // A child key overwrites any plain value put under the same key, whatever the
                // order of the puts.
                json.put(k, subJson);
            } catch (JSONException e) {
                Log.d("EventPack", "SubPack is bad, key=" + k + " ,stack:", e);
            }
        }
        return json;
    }

    public EventPack put(String k, int v) {
        try {
            json.put(k, v);
        } catch (JSONException e) {
            Log.d("EventPack", "value is bad, key=" + k + " value=" + v + " ,stack:", e);
        }
        return this;
    }

    public EventPack put(String k, long v) {
        try {
            json.put(k, v);
        } catch (JSONException e) {
            Log.d("EventPack", "value is bad, key=" + k + " value=" + v + " ,stack:", e);
        }
        return this;
    }

    public EventPack put(String k, boolean v) {
        try {
            json.put(k, v);
        } catch (JSONException e) {
            Log.d("EventPack", "value is bad, key=" + k + " value=" + v + " ,stack:", e);
        }
        return this;
    }

    /**
     * org.json rejects NaN and infinite doubles with JSONException, so such values are logged and
     * left out.
     */
    public EventPack put(String k, double v) {
        try {
            json.put(k, v);
        } catch (JSONException e) {
            Log.d("EventPack", "value is bad, key=" + k + " value=" + v + " ,stack:", e);
        }
        return this;
    }

    /**
     * Android's JSONObject removes the key when the value is null, so put(k, (String) null) clears
     * an earlier value.
     */
    public EventPack put(String k, String v) {
        try {
            json.put(k, v);
        } catch (JSONException e) {
            Log.d("EventPack", "value is bad, key=" + k + " value=" + v + " ,stack:", e);
        }
        return this;
    }

    public EventPack put(String k, JSONArray v) {
        try {
            json.put(k, v);
        } catch (JSONException e) {
            Log.d("EventPack", "value is bad, key=" + k + " array=" + v + " ,stack:", e);
        }
        return this;
    }


    /**
     * A later child with the same key replaces the earlier one; it is not checked or copied here.
     */
    public EventPack put(String k, EventPack v) {
        subPacks.put(k, v);
        return this;
    }
}
