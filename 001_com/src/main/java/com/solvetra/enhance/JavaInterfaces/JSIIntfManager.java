/*
 * JavaScript-facing bridge that forwards synchronous calls to the ApiManager or the
 * DynamicApiManager, and hands the confirmed API script to a JavaScript function. Both managers
 * are injected through setters. onPlatformCreate registers this object with the JSIEnhanceContext
 * passed as its first parameter.
 */
package com.solvetra.enhance.JavaInterfaces;

import android.os.SystemClock;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.solvetra.enhance.JSIEnhanceContext;
import com.solvetra.jsi.AbstractLayer.AbstractLayer;
import com.solvetra.jsi.AbstractLayer.CalledByReflect;
import com.solvetra.jsi.JSIExtra.JSIExtraAdvance;

public class JSIIntfManager extends JSIExtraAdvance
{
	@CalledByReflect
	static public boolean DeclareInMain() { return true; }
	private ApiManager apiManager;
	private DynamicApiManager dynamicManager;
	private JSIEnhanceContext context;

	public void setApiManager(ApiManager mT) {
		apiManager = mT;
	}public void setDynamicManager(DynamicApiManager m){
		dynamicManager = m;
	}

	@JavascriptInterface
	public String[] nativeCallSyncApi(final String func_name, final String paramsJson, final Object[] params)
	{
		long t0 = SystemClock.elapsedRealtime();
		// Returns the manager's pair unchanged: a JSON status string, and extra data that carries
		// any String return value.
		String[] result = apiManager.callApi(func_name, paramsJson, params);
		Log.d("JSIIntfManager", "nativeCallSyncApi:func_name=" + func_name + " cost="+(SystemClock.elapsedRealtime()-t0) + " ms");
		return result;
	}

	@JavascriptInterface
	public String[] nativeCallSyncDynamicApi(final String func_name, final String paramsJson, final Object[] params)
	{
		long t0 = SystemClock.elapsedRealtime();
		String[] result = dynamicManager.callApi(func_name, paramsJson, params);
		Log.d("JSIIntfManager", "nativeCallSyncApi:func_name=" + func_name + " cost="+(SystemClock.elapsedRealtime()-t0) + " ms");
		return result;
	}

	@JavascriptInterface
	public void nativeTakeConfirmedApis(final AbstractLayer.Extra.Function function) {
		apiManager.takeConfirmedApis(new ApiManager.ConfirmCallback() {
			@Override
			public void onConfirmed(String evalCode) {
				callFunction(function, new String[]{evalCode}, 1);
			}
		});
	}
	@JavascriptInterface
	@Override
	public void onPlatformCreate(final Object... params)
	{
		super.onPlatformCreate(params);
		// params[0] must be a JSIEnhanceContext; the cast fails otherwise.
		context = (JSIEnhanceContext) params[0];
		context.setIntfManager(this);
	}
}
