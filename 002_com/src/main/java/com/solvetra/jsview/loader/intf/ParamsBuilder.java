/*
 * Packs a variable argument list into a Bundle under the keys "0", "1" and so on, matching each
 * argument's position. It also stores "types", one letter per stored argument, and "size", the
 * total argument count.
 */
package com.solvetra.jsview.loader.intf;

import android.os.Bundle;

import java.util.ArrayList;

public abstract class ParamsBuilder {
    public static Bundle build(Object... params) {
        StringBuilder dataType = new StringBuilder();
        Bundle data = new Bundle();

        // Arguments of any other type, and null, are skipped: no value is stored and no letter is
        // added. For example, build(1, null, "a") gives the keys "0" and "2", types "iS" and size
        // 3, so the letters stop lining up with positions.
        for (int i = 0; i < params.length; i++) {
            Object v = params[i];
            if (v instanceof Integer) {
                dataType.append("i");
                data.putInt("" + i, (Integer) v);
            } else if (v instanceof Long) {
                dataType.append("l");
                data.putLong("" + i, (Long) v);
            } else if (v instanceof String) {
                dataType.append("S");
                data.putString("" + i, (String) v);
            } else if (v instanceof Double) {
                dataType.append("d");
                data.putDouble("" + i, (Double) v);
            } else if (v instanceof Float) {
                dataType.append("f");
                data.putFloat("" + i, (Float) v);
            } else if (v instanceof Boolean) {
                dataType.append("z");
                data.putBoolean("" + i, (Boolean) v);
            } else if (v instanceof Bundle) {
                dataType.append("B");
                data.putBundle("" + i, (Bundle) v);
            } else if (v instanceof ArrayList) {
                dataType.append("a");
                data.putParcelableArrayList("" + i, (ArrayList) v);
            }
        }
        data.putString("types", dataType.toString());
        data.putLong("size", params.length);
        return data;
    }
}
