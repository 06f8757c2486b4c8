/*
 * Registers methods of objects at runtime under a namespace and lets JavaScript call them.
 * addDynamicInterface collects an object's annotated public methods into a batch. It builds a
 * script for that batch, dispatches it as onDynaApiDone, and then merges the batch into the shared
 * map. callApi runs calls against that map under the same lock.
 */
package com.solvetra.enhance.JavaInterfaces;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.solvetra.enhance.JSIMessageSubject;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class DynamicApiManager extends ApiManagerBase
{
	JSIMessageSubject messageSubject = null;
	public Map<String, ApiMethod> methods = new HashMap<String, ApiMethod>();

	public DynamicApiManager(JsPromiseManager m)
	{
		super(m);
	}
	/**
	 * A name already in the shared map gets the new entry as an overload there at once. Otherwise
	 * the entry goes into the batch, where repeats become overloads of the first.
	 */
	private void putMethod(String name, ApiMethod api, Map<String, ApiMethod> retMethod)
	{
		synchronized(methods) {
			if (!methods.containsKey(name)) {
				if (retMethod.containsKey(name))
					retMethod.get(name).addOverload(api);
				else
					retMethod.put(name, api);
			} else
				methods.get(name).addOverload(api);
		}
	}
	public void clearMethods() {
		synchronized (methods)
		{
			methods.clear();
		}
	}
	public void setMessageSubject(JSIMessageSubject msg) {
		messageSubject = msg;
	}

	public void addDynamicInterface(final Object o , final String namespace)
	{

		Map<String, ApiMethod> addedMethods = new HashMap<String, ApiMethod>();
		try {
			Method[] methods = o.getClass().getMethods();
			for(Method m : methods) {
				if(m.isAnnotationPresent(JavascriptInterface.class)) {
					// The key is namespace_method, while the ApiMethod name is the namespace. For
					// example, namespace ui with method show gives key ui_show and stub m.ui.show.
					String name = namespace + "_" + m.getName();
					ApiMethod mthd = new ApiMethod(namespace, o, m);
					putMethod(name, mthd, addedMethods);
				}
			}

		} catch (Exception e) {
			Log.e("JavaDynamicApiManager", "addDynamicJavascriptInterface ERROR:", e);
		}
		// Without a message subject, the batch is never merged, so its methods cannot be called.
		if(!addedMethods.isEmpty() && messageSubject != null) {
			synchronized(methods){
				String script = buildEvalScript(addedMethods);
				messageSubject.dispatch("onDynaApiDone", script);
				//添加成功
				methods.putAll(addedMethods);
			}
		}
	}

	public String[] callApi(final String func_name, final String paramsJson, final Object[] params)
	{
		String[] ret = null;
		synchronized(methods)
		{
			ret = invokeMethod(func_name, paramsJson, params, methods);
		}
		return ret;
	}

}
