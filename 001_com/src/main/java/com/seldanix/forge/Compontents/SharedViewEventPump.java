/*
 * Packs a layout rectangle and one extra integer into a Bundle and dispatches it through the
 * inherited EventPump under the given key.
 */
package com.seldanix.forge.Compontents;

import android.os.Bundle;

import com.solvetra.jsi.EventPump;

public class SharedViewEventPump extends EventPump {
    void sendLayoutEvent(String key, int x, int y, int contentWidth, int contentHeight, int subKey) {
        Bundle bundle = new Bundle();
        bundle.putInt("x", x);
        bundle.putInt("y", y);
        bundle.putInt("width", contentWidth);
        bundle.putInt("height", contentHeight);
        bundle.putInt("dw", subKey);
        dispatch(key, bundle);
    }
}
