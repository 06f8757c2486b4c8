/*
 * Looks up methods by name and parameter types on a class and then its superclasses, makes them
 * accessible and caches them, then invokes them on one fixed target instance. Callers get a Method
 * from getMethod and pass it to invoke; the cache is a plain map owned by each invoker.
 */
package cn.seldanix.process_utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

public class ReflectionMethodInvoker {
	public final static String TAG = "ReflectionMethodInvoker";
	public HashMap<String, Method> mMethodsMap = new HashMap<String, Method>();;
	public Class<?> mClassType;
	public Object mClassInstance;
	public static final int MAX_TEST_DEPTH = 5;

	public ReflectionMethodInvoker(Class<?> clClass, Object clInstance) {
		mClassType = clClass;
		mClassInstance = clInstance;
	}

	public final Method getMethod(String methodName, Class<?>... methodType) throws Exception {
		StringBuilder sb = new StringBuilder(methodName);
		if (methodType != null && methodType.length > 0)
		    for (Class<?> cl : methodType) { sb.append("_").append(cl.getName()); }

		// The key joins the name and each parameter type name with underscores, so foo(int,
		// String) becomes "foo_int_java.lang.String" and overloads get separate entries.
		String key = sb.toString();
		Method method = mMethodsMap.get(key);
		if (method == null) {
			int depth = 0;
			Class<?> currentType = mClassType;
			do {
				method = null;
				try {
					method = currentType.getDeclaredMethod(methodName, methodType);
				} catch (NoSuchMethodException e) {}

				if (method != null) {
					break;
				}
				currentType = currentType.getSuperclass();
			} while (method == null && currentType != null && (++depth) < MAX_TEST_DEPTH);
			if (method == null)
				throw new Exception("NO FOUND method");

			// Lets private or protected declared methods found here be invoked.
			method.setAccessible(true);

			mMethodsMap.put(key, method);
		}
		return method;
	}

	public final Object invoke(Method method, Object... args) throws IllegalAccessException,
			InvocationTargetException {
		return method.invoke(mClassInstance, args);
	}
	
	public final Object getTargetInstance() {
		return mClassInstance;
	}
}
