/*
 * Serves the ILoaderInterface binder from one lazily created process-wide instance. That instance
 * forwards every remote call and each service lifecycle notice to a DefaultLoaderEngine. init must
 * run before the static notify and registerMethod helpers do anything, since each does nothing
 * while instance is null; obtainBinder runs init itself.
 */
package com.solvetra.jsview.loader;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;

import engine.impl.DefaultLoaderEngine;

import com.solvetra.jsview.loader.intf.ILoaderInterface;

import java.lang.reflect.Method;

public class LoaderBinder extends ILoaderInterface.Stub {

    /**
     * Created once by init; later init calls keep the same instance and its engine even when given
     * another Context.
     */
    public static LoaderBinder instance;

    public static IBinder obtainBinder(Context ctx) {
        init(ctx);
        return instance.asBinder();
    }

    public static void init(Context ctx) {
        if (instance == null) {
            instance = new LoaderBinder(ctx);
        }
    }

    public static void notifyUnbind() {
        if (instance != null) {
            instance.unbindEngine();
        }
    }

    public static void notifyDestroy() {
        if (instance != null) {
            instance.destroyEngine();
        }
    }

    public static void notifyBind() {
        if (instance != null) {
            instance.bindEngine();
        }
    }

    public static void notifyRebind() {
        if (instance != null) {
            instance.rebindEngine();
        }
    }

    /**
     * Makes a Java method callable through the engine under methodName, with thiz as its receiver.
     */
    public static void registerMethod(String methodName, Object thiz, Method m) {
        if (instance != null) {
            instance.registerMethodOnEngine(methodName, thiz, m);
        }
    }

    public LoaderEngine engine;

    public LoaderBinder(Context ctx) {
        engine = new DefaultLoaderEngine(ctx);
    }

    private void bindEngine() {
        this.engine.bind();
    }

    private void rebindEngine() {
        this.engine.rebind();
    }

    private void unbindEngine() {
        this.engine.unbind();
    }

    private void destroyEngine() {
        this.engine.destroy();
    }

    private void registerMethodOnEngine(String methodName, Object thiz, Method m) {
        this.engine.registerMethod(methodName, thiz, m);
    }

    /**
     * The three overrides below are the remote entry points; each hands its arguments to the
     * engine unchanged and returns the engine's result.
     */
    @Override
    public void registerEventListener(String name, IBinder binder) {
        this.engine.registerEventListener(name, binder);
    }

    @Override
    public void asyncCall(String s, Bundle data, String sender, int seq) {
        this.engine.asyncCall(s, data, sender, seq);
    }

    @Override
    public Bundle syncCall(String s, Bundle data) {
        return this.engine.syncCall(s, data);
    }
}
