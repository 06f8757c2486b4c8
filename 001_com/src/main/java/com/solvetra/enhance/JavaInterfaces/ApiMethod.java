/*
 * Describes one Java method that JavaScript can call: the receiver, the reflected Method, a
 * compact type signature, and overloads keyed by parameter count. The constructor derives the
 * signature from the reflected parameter and return types through typeCode. It also sets
 * hasPromise when any parameter maps to a promise code. findOverload later picks this entry or one
 * of its overloads by argument count.
 */
package com.solvetra.enhance.JavaInterfaces;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class ApiMethod {
    private static final String PROMISE_CLASS_NAME = JsPromise.class.getName();
    public Object target = null;
    public String signature = "";
    public int paramCount = 0;
    public Method method = null;
    public String name = null;
    public boolean hasPromise = false;
    private Map<Integer, ApiMethod> overloads = null;//重载方法

    public ApiMethod(String func_name, Object t, Method m) {
        name = func_name;
        target = t;
        method = m;
        String paramCodes = "";
        Class[] params = m.getParameterTypes();
        this.paramCount = params.length;
        // Unknown parameter types add no character. For example, (String, Object, int) yields
        // argument codes Si.
        for (Class param : params) {
            String paramCode = typeCode(param.getName());
            if (paramCode.equals("p") || paramCode.equals("P"))
                hasPromise = true;
            paramCodes += paramCode;
        }
        // example: i_Sd : return int; args String,double
        String resultCode = typeCode(m.getReturnType().getName());
        signature = resultCode + "_" + paramCodes;
    }

    private String typeCode(String clazz) {
        String code = "";
        switch (clazz) {
            case "java.lang.String":
                code = "S";
                break;//jsi_string;
            case "int":
                code = "i";
                break;
            case "boolean":
                code = "z";
                break;
            case "long":
                code = "l";
                break;
            case "float":
                code = "f";
                break;
            case "double":
                code = "d";
                break;
            case "void":
                code = "v";
                break;
            default:
                break;
        }
        // Promise classes are checked only when no primitive or String code matched. If
        // sPromiseClazzName has not been set yet, a wrapper parameter gets no code.
        if (code.isEmpty()) {
            if (clazz.equals(JsPromiseManager.sPromiseClazzName))
                code = "P"; //wrapped promise
            else if (clazz.equals(PROMISE_CLASS_NAME))
                code = "p";
        }
        return code;
    }

    /**
     * This entry wins when its own count matches; otherwise the overload map decides.
     */
    public ApiMethod findOverload(int i) {
        if (this.paramCount == i) {
            return this;
        }
        return overloads != null ? overloads.get(i) : null;

    }

    public void addOverload(ApiMethod other) {
        if (overloads == null)
            overloads = new HashMap<Integer, ApiMethod>();
        // A later overload with the same parameter count replaces the earlier one.
        overloads.put(other.paramCount, other);
    }
}
