package com.solvetra.jsview.core.internal;

import android.util.Log;
import android.view.KeyEvent;

import com.solvetra.enhance.JSIMessageSubject;
import com.solvetra.jsview.core.BackKeyNotifier;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps Android key codes to the key codes the script asked for (DynamicConfig.addKeysMap) and
 * sends mapped key events to it as "__JsvKey" {keyCode, action (1 down, 0 up, as
 * RuntimeUtils.notifyUnhandledBack reads it), repeat}. While no script is linked, a back key goes
 * straight to the host as an unhandled back when the host listens for it.
 */
public class KeyMapper {
    private final BackKeyNotifier backKeyNotifier;
    private final Map<Integer, Integer> keyMaps = new ConcurrentHashMap<>();
    private volatile boolean enabled = true;
    private volatile JSIMessageSubject messageSubject;

    public KeyMapper(BackKeyNotifier backKeyNotifier) {
        this.backKeyNotifier = backKeyNotifier;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setMessageSubject(JSIMessageSubject subject) {
        messageSubject = subject;
    }

    /**
     * keysMap is a JSON object from Android key code to script key code, e.g. {"19":38,"20":40}.
     */
    public void addKeyMap(String keysMap) {
        try {
            JSONObject map = new JSONObject(keysMap);
            for (Iterator<String> keys = map.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // JSON keys are strings, hence parseInt. A bad entry stops the loop but keeps the
                // entries already added.
                keyMaps.put(Integer.parseInt(key), map.getInt(key));
            }
        } catch (Exception e) {
            Log.e("KeyMapper", "Bad key map: " + keysMap, e);
        }
    }

    public void removeKeyMap(int keyCode) {
        keyMaps.remove(keyCode);
    }

    public void clearKeyMaps() {
        keyMaps.clear();
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        // Anything but ACTION_DOWN counts as up (0).
        int action = event.getAction() == KeyEvent.ACTION_DOWN ? 1 : 0;
        // The volatile is read once, so a concurrent setMessageSubject(null) can't clear it
        // between the check and dispatch.
        JSIMessageSubject subject = messageSubject;
        if (subject == null) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && backKeyNotifier.hasListeners("*")) {
                // Passes 0 on down and 1 on up, the reverse of the script's action value. Both
                // down and up are consumed.
                backKeyNotifier.notifyBackKey(action == 1 ? 0 : 1);
                return true;
            }
            return false;
        }
        Integer jsKeyCode = keyMaps.get(event.getKeyCode());
        // A disabled mapper or an unmapped key is left to the caller; only mapped keys reach the
        // script.
        if (!enabled || jsKeyCode == null) {
            return false;
        }
        try {
            JSONObject data = new JSONObject();
            data.put("keyCode", jsKeyCode);
            data.put("action", action);
            data.put("repeat", event.getRepeatCount());
            subject.dispatch("__JsvKey", data.toString());
        } catch (Exception e) {
            Log.e("KeyMapper", "Key event not sent", e);
        }
        // Consumed even when sending failed.
        return true;
    }
}
