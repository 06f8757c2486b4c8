/*
 * Collects ApiMethod entries for the synchronous API, turns them into one JavaScript script, and
 * hands that script to a waiting callback once the list is confirmed. addMethod fills the map, and
 * confirmAllMethods builds the script and sets the confirmed flag. takeConfirmedApis registers the
 * callback. Whichever of those last two calls comes second runs the callback while holding lock.
 * callApi resolves and invokes each call through the base class.
 */
package com.solvetra.enhance.JavaInterfaces;

import android.util.Log;

import com.solvetra.enhance.JSIMessageSubject;

import java.util.HashMap;
import java.util.Map;

public class ApiManager extends ApiManagerBase
{
	public Map<String, ApiMethod> methods = new HashMap<String, ApiMethod>();
	private boolean confirmed = false;
	private String confirmedList = null;
	private Object lock = new Object();
	private Runnable pendingTaker = null;

	public interface ConfirmCallback
	{
		void onConfirmed(String evalCode);
	}
	public ApiManager(JsPromiseManager m)
	{
		super(m);
	}
	/**
	 * Returns the cached script and clears the cache, so a later take rebuilds the script from the
	 * current map.
	 */
	private String takeCachedList()
	{
		if (confirmedList == null)
		{
			synchronized (methods)
			{
				confirmedList = buildEvalScript(methods);
			}
		}
		String ret = confirmedList;
		confirmedList = null;
		return ret;
	}

	public void confirmAllMethods()
	{
		Log.d("JavaApiManager", "confirmAllMethod");
		// The script is built before the flag is set, so a pending taker run below uses this build
		// instead of rebuilding it.
		confirmedList = buildEvalScript(methods);
		synchronized(lock)
		{
			confirmed = true;
			if(pendingTaker != null)
				pendingTaker.run();
		}
	}
	public void setMessageSubject(JSIMessageSubject msg) {
		promiseManager.setJSIMessageSubject(msg);
	}

	public void takeConfirmedApis(final ConfirmCallback callback)
	{
		if(pendingTaker != null) {
			Log.e("JavaApiManager", "Warning: taker is called twice");
		}
		Log.d("JavaApiManager", "takeConfirmedApis starting:[confirm="+confirmed);
		Runnable taker = new Runnable()
		{
			@Override
			public void run()
			{
				Log.d("JavaApiManager", "takeConfirmedApis callbacking...");
				String str = takeCachedList();
				if(callback != null)
					callback.onConfirmed(str);
				pendingTaker = null;
			}
		};
		synchronized(lock)
		{
			// The taker is stored before the confirmed check so that a later confirmAllMethods can
			// run it. Once run, the taker clears the field itself.
			pendingTaker = taker;
			if(confirmed)
				taker.run();
		}
		Log.d("JavaApiManager", "takeConfirmedApis done");
	}

	public void addMethod(final String func_name, final ApiMethod m)
	{

		// The map is still updated after confirmation; only the warning differs.
		if(confirmed)
			Log.w("JavaApiManager", "ERROR: Method list has been confirmed, will be valid when reload");

		synchronized (methods)
		{
			// A second method under the same name is kept as an overload of the first, keyed by
			// its parameter count.
			if (methods.containsKey(func_name))
			{
				methods.get(func_name).addOverload(m);
			} else
			{
				methods.put(func_name, m);
			}
		}

	}
	public boolean hasMethod(String key)
	{
		synchronized (methods)
		{
			return methods.containsKey(key);
		}

	}
	public String[] callApi(final String func_name, final String paramsJson, final Object[] params)
	{
		return invokeMethod(func_name, paramsJson, params, methods);

	}



}
