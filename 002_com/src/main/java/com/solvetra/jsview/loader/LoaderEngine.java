/*
 * Contract the loader binder delegates to: lifecycle hooks for binding and teardown, registration
 * of listeners and named methods, and asynchronous or synchronous calls by id.
 */
package com.solvetra.jsview.loader;

import android.os.Bundle;
import android.os.IBinder;

import java.lang.reflect.Method;

public interface LoaderEngine {
    void bind();
    void rebind();
    void unbind();
    void destroy();

    void registerEventListener(String name, IBinder bindler);

    void registerMethod(String methodName, Object target, Method method);

    void asyncCall(String id, Bundle param, String sender, int seq);

    Bundle syncCall(String id, Bundle param);
}
