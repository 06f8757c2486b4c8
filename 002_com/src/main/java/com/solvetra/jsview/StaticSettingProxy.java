/*
 * Invokes static setting methods by name on a class supplied at runtime. It uses the same
 * id-indexed cache of lazily resolved reflective methods as the view proxy, but calls them on the
 * calling thread with a null receiver. Calls made before setStaticSettingClass are logged and
 * dropped, not queued.
 */
package com.solvetra.jsview;

import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;

class StaticSettingProxy {

    private Class<?> staticSettingClass = null;
    private ArrayList<StaticCall> staticCalls = new ArrayList<>();

    void setStaticSettingClass(Class<?> staticSettingClass) {
        this.staticSettingClass = staticSettingClass;
    }

    private StaticCall getOrCreateCall(int id) {
        int curSize = staticCalls.size();
        if (id > curSize - 1) {
            // Grows the list to the next multiple of ten above id; for example, id 0 on an empty
            // list fills slots 0 to 9 with null.
            int needSize = (id / 10 + 1) * 10;
            staticCalls.ensureCapacity(needSize);
            for (int a = curSize; a < needSize; a++)
                staticCalls.add(null);
        }

        StaticCall ret = staticCalls.get(id);
        if (ret == null) {
            ret = new StaticCall();
            staticCalls.set(id, ret);
        }
        return ret;
    }

    void addFont(String name, Typeface typeface) {
        StaticCall pc = getOrCreateCall(0);
        if (!pc.isDefined()) {
            pc.paramTypes = new Class[]{String.class, Typeface.class};
            pc.methodName = "addFont";
        }
        pc.callMethod(name, typeface);
    }

    class StaticCall {
        private Method method = null;
        private Class<?>[] paramTypes = null;
        private String methodName = null;

        boolean isDefined() {
            return method != null || methodName != null;
        }

        void callMethod(Object... args) {
            if (staticSettingClass == null) {
                Log.e("JsViewStaticSettingP", "mJsViewStaticSetting is null");
                return;
            }

            try {
                if (method == null) {
                    if (methodName == null)
                        throw new RuntimeException("Error: Method name has not set!");
                    Log.d("JsViewStaticSettingP", "build function:" + methodName);

                    Class<?>[] types;
                    // Declared types let addFont match its signature exactly; without them, the
                    // lookup falls back to each argument's runtime class.
                    if (paramTypes != null)
                        types = paramTypes;
                    else {
                        types = new Class<?>[args.length];
                        for (int i = 0; i < args.length; i++)
                            types[i] = args[i].getClass();
                    }
                    method = staticSettingClass.getMethod(methodName, types);

                    method.setAccessible(true);
                    // Once the method is resolved, only the cached Method keeps isDefined true,
                    // because the name and types are cleared.
                    paramTypes = null;
                    methodName = null;
                }

                if (method != null) {
                    method.invoke(null, args);
                }
            } catch (Exception e) {
                Log.e("JsViewStaticSettingP", "invoke method error", e);
            }
        }
    }
}
