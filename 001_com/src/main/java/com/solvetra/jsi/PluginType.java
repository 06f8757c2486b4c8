/*
 * Enumerates plugin kinds, each carrying a fixed int code of 0, 10 or 20; getAllValues builds a
 * new HashSet of those codes on every call, so callers may change it without affecting the enum.
 */
package com.solvetra.jsi;

import java.util.HashSet;
import java.util.Set;

public enum PluginType {

    URLResolve(0),

    VideoPlayer(10),

    AudioPlayer(20);


    final int value;

    PluginType(int value) {
        this.value = value;
    }


    static Set<Integer> getAllValues() {

        Set<Integer> values = new HashSet<Integer>();
        PluginType[] plugin_types = PluginType.values();
        for (int i = 0; i < plugin_types.length; i++) {
            values.add(plugin_types[i].value);
        }
        return values;
    }
}
