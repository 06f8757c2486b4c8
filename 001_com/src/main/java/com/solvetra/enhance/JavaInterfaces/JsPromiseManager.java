/*
 * Creates promise objects for Java methods and delivers promise results to JavaScript on the main
 * thread. setPromiseClass must be called before createWrapPromise. It records the wrapper class
 * name that ApiMethod matches, and the one-argument constructor that wraps a JsPromise.
 */
package com.solvetra.enhance.JavaInterfaces;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.solvetra.enhance.JSIMessageSubject;
import com.solvetra.jsi.AbstractLayer.CalledByReflect;

import java.lang.reflect.Constructor;

public class JsPromiseManager
{
	private static Constructor<?> sPromiseConstructor;
	public static String sPromiseClazzName;

	@CalledByReflect
	public static void setPromiseClass(Class<?> clazz) throws NoSuchMethodException
	{
		sPromiseClazzName = clazz.getName();
		sPromiseConstructor = clazz.getConstructor(Object.class);
	}
	public Object createWrapPromise(int id) {
		JsPromise promise = new JsPromise(id, this);
		try {
			Object wrap = sPromiseConstructor.newInstance(promise);
			return wrap;
		} catch (Exception e) {
			Log.e(TAG, "createWrapPromise:", e);
			return null;
		}
	}
	Handler mMainThreadHandler;

	public JsPromiseManager()
	{
		mMainThreadHandler = new Handler(Looper.getMainLooper());
	}
	/**
	 * Each ack is posted to the main looper. It is dropped silently if no message subject is set
	 * when the post runs.
	 */
	public void sendPromiseAck(final String ack) {
		mMainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					Log.d(TAG, "Send promise ack=" + ack);
					if(mJSIMessageSubject != null)
						mJSIMessageSubject.dispatch("PromiseAck", ack);
				} catch (Exception e) {
					Log.e(TAG, "Send promise ack failed:" , e);
				}
			}
		});
	}
	static final String TAG = "JsPromiseManager";
	JSIMessageSubject mJSIMessageSubject = null;
	public void setJSIMessageSubject(JSIMessageSubject messageSubject) {
		mJSIMessageSubject = messageSubject;
	}
}
