package engine.impl;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;

import com.solvetra.jsview.loader.LoaderEngine;
import com.solvetra.jsview.loader.core.LoaderCoreImpl;

import java.lang.reflect.Method;

/**
 * The loader engine of LoaderBinder: hands each call to the loader core.
 */
public class DefaultLoaderEngine implements LoaderEngine {
    public LoaderCoreImpl core;

    public DefaultLoaderEngine(Context context) {
        // Each engine owns one core built on the given context; every call below forwards to it
        // unchanged.
        core = new LoaderCoreImpl(context);
    }

    @Override
    public void bind() {
        core.onBind();
    }

    @Override
    public void rebind() {
        core.onRebind();
    }

    @Override
    public void unbind() {
        core.onUnbind();
    }

    @Override
    public void destroy() {
        // destroy maps to the core's onTearDown; the engine keeps no state of its own.
        core.onTearDown();
    }

    @Override
    public void registerEventListener(String name, IBinder binder) {
        core.registerEventListener(name, binder);
    }

    @Override
    public void registerMethod(String methodName, Object target, Method method) {
        core.registerMethod(methodName, target, method);
    }

    @Override
    public void asyncCall(String id, Bundle param, String sender, int seq) {
        core.asyncCall(id, param, sender, seq);
    }

    @Override
    public Bundle syncCall(String id, Bundle param) {
        return core.syncCall(id, param);
    }
}
