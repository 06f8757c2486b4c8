/*
 * Shared logic for turning a map of ApiMethod entries into a JavaScript bootstrap script, and for
 * running one call that comes from JavaScript. buildEvalScript groups the entries by their name
 * field into one class per group. Each class holds static stubs that forward to n with the map key
 * and the promise flag. invokeMethod parses the JSON argument array and picks the overload by
 * argument count. It then converts each argument by the signature's type codes, invokes the Java
 * method by reflection, and returns a pair: a JSON status string and an extra data string.
 */
package com.solvetra.enhance.JavaInterfaces;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiManagerBase
{
	JsPromiseManager promiseManager;
	ApiManagerBase(JsPromiseManager apiManager)
	{
		promiseManager = apiManager;
	}
	/**
	 * Every failure path returns this pair: a JSON object with the error text under status, and an
	 * empty second element.
	 */
	private String[] errorResult(String error)
	{
		JSONObject result = new JSONObject();
		try
		{
			result.put("status", error);
			result.put("ret", null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return new String[]{result.toString(), ""};
	}
	/**
	 * For key a_b whose entry has name a, Java method b and no promise, the output is
	 * ((m,n)=>{m.a=class{static b(){return n("a_b",false,...arguments)}};})(w,f);
	 */
	String buildEvalScript(Map<String, ApiMethod> m)
	{
		Set<String> names = m.keySet();
		StringBuilder evalCode = new StringBuilder();
		Map<String, StringBuilder> classMap = new HashMap<>(); // class[namespace][apimethod]
		for (String funcName : names)
		{
			ApiMethod mth = m.get(funcName);
			// Entries that share a name field land in one class, so its header is written once per
			// name. Only the entry stored under each key is emitted; its overloads share that stub
			// and are picked at call time.
			StringBuilder staticCode = classMap.get(mth.name);
			if (staticCode == null)
			{
				staticCode = new StringBuilder();
				classMap.put(mth.name, staticCode);

				staticCode.append("m.");
				staticCode.append(mth.name);
				staticCode.append("=class{");
			}
			// static <method>(){return n("<funcName>",<hasPromise>,...arguments)}
			staticCode.append("static ");
			staticCode.append(mth.method.getName());
			staticCode.append("(){return n(\"");
			staticCode.append(funcName);
			staticCode.append("\",");
			staticCode.append(mth.hasPromise);
			staticCode.append(",...arguments)}");
		}
		evalCode.append("((m,n)=>{");
		for (StringBuilder code : classMap.values())
		{
			evalCode.append(code.toString());
			evalCode.append("};");
		}
		evalCode.append("})(w,f);");
		String result = evalCode.toString();

		Log.v("JavaApiManagerBase", "length="+evalCode.toString().length() + " evalCode=\n" + result);

		return result;
	}

	public String[] invokeMethod(final String func_name, final String paramsJson, final Object[] params, Map<String, ApiMethod> methods)
	{
		JSONArray jsonParams = null;
		try
		{
			jsonParams = new JSONArray(paramsJson);
		} catch (Exception e)
		{
			return errorResult("Params string is not a jsonstring");
		}
		JSONObject result = new JSONObject();

		ApiMethod mth = methods.get(func_name);
		if(mth == null)
			return errorResult("Can't find method"+func_name+": Function name doesn't exit.");
		// The choice rests only on the number of JSON values. For example, two values select the
		// entry whose paramCount is 2, or null if there is none.
		mth = mth.findOverload(jsonParams.length());
		if(mth == null)
			return errorResult("Can't find method"+func_name+" with "+jsonParams.length()+" params");

		final Object target = mth.target;
		final Method method = mth.method;

		int length = 0;
		String argTypeCodes = "";
		// For signature z_iS, returnTypeCode is z, argTypeCodes is iS and length is 2, so two
		// converted arguments are passed.
		String signature = mth.signature;
		// A signature of "v_" splits into a single element, so argTypeCodes stays empty and p is null.
		String[] split = signature.split("_");
		String returnTypeCode = signature.split("_")[0]; // return code
		if (split.length > 1)
		{
			argTypeCodes = signature.split("_")[1];
			argTypeCodes = argTypeCodes.trim();
			length = argTypeCodes.length(); // args code

		}

		Object p[] = null;

		try
		{
			if(length == 0)
			{
				p = null;
			}else{
				p = new Object[length];
				int paramIndex = 0;
				// JSON value i feeds parameter i. A JSON value of the wrong type makes the getter
				// throw, and the catch below reports the expected signature.
				for (int i = 0; i < p.length; i++)
				{
					// A parameter code that is empty, for an unsupported type, is skipped, so
					// argTypeCodes can be shorter than the Method's parameter list.
					char type = argTypeCodes.charAt(i);
					switch (type)
					{
						case 'i': p[i] = (int) jsonParams.getInt(i);
							break;
						case 'z': p[i] = (boolean) jsonParams.getBoolean(i);
							break;
						case 'l': p[i] = (long) jsonParams.getLong(i);
							break;
						case 'f': p[i] = (float) jsonParams.getDouble(i);
							break;
						case 'd': p[i] = (double) jsonParams.getDouble(i);
							break;
						// 'p' passes a bare JsPromise built from the numeric id. 'P' passes the
						// wrapper made by the promise manager, which is null if building the
						// wrapper fails.
						case 'p':
							p[i] = new JsPromise(jsonParams.getInt(i), promiseManager);
							break;
						case 'P':
							p[i] = promiseManager.createWrapPromise(jsonParams.getInt(i));
							break;

						case 'S':
							if(!jsonParams.isNull(i))
							{
								String v = jsonParams.getString(i);
								// A string equal to the marker "~`!" takes the next entry of
								// params in order, and stays as the marker once params run out.
								// For example, JSON ["~`!","x","~`!"] with params {A} gives A, x,
								// "~`!".
								if (v.equals("~`!") && params != null && params.length > 0)
								{
									if (paramIndex < params.length)
									{
										p[i] = (String) (params[paramIndex++]);
									} else
									{
										p[i] = v;
									}
								} else
								{
									p[i] = v;
								}
							}else{
								p[i] = null;
							}
							break;
						default: p[i] = null;
							break;
					}
				}
			}

		}
		catch (JSONException e)
		{
			return errorResult("Params' type error. It should be:"+signature);
		}
		String extData = "";
		Object ret = null;

		// Any exception from invoke or the casts, including one thrown inside the target method,
		// becomes an invoke-failed error result.
		try
		{
			// Return codes 'P' and 'p' fall to the default case, so ret stays null.
			switch (returnTypeCode)
			{
				case "i":
					ret = (int) method.invoke(target, p);
					break;
				case "z":
					ret = (boolean) method.invoke(target, p);
					break;
				case "l":
					ret = (long) method.invoke(target, p);
					break;
				case "f":
					ret = (float) method.invoke(target, p);
					break;
				case "d":
					ret = (double) method.invoke(target, p);
					break;
				case "S":
					String rstr = (String) method.invoke(target, p);
					if (rstr != null) // the string goes back in extData, ret only carries a marker
					{
						extData = rstr;
						ret = "~`#";
					}
					break;
				case "v":
					method.invoke(target, p);
					break;
				default:
					method.invoke(target, p);
					break;
			}
			result.put("status", "OK");
			result.put("ret", ret);
		} catch (Exception e)
		{
			Log.e("JavaApiManagerBase", "Invoke failed e=", e);
			return errorResult("Invoke function failed.");
		}

		return new String[]{result.toString(), extData};
	}
}
