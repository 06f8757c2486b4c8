/*
 * Bridges to extension objects produced by a reflected factory method and exposes them as proxies
 * of local interfaces. syncSupportedExtensions() must run first: it stores the factory and records
 * which plugin types both sides support and which are enabled. createExtensionProxy() then checks
 * a type against both sets, asks the factory for an object, and wraps it in a Proxy whose handler
 * finds and calls the same-signature method on that object by reflection. openConnection() uses
 * this for the URLResolve type and falls back to URL.openConnection() when there is no extension
 * or no connection.
 */
package com.solvetra.jsi;

import android.util.Log;

import com.solvetra.jsi.AbstractLayer.CalledByReflect;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class JSIPlugin {
    private static final String TAG = "JSIPlugin";
    private static Set<Integer> supportedTypes = new HashSet<>();
    private static Set<Integer> sharedEnabledTypes = new HashSet<>();
    private static Method methodNewExtension = null;

    /**
     * Returns null unless the factory is set and the type is in both supportedTypes and
     * sharedEnabledTypes; it also returns null when the factory returns null or throws.
     */
    private static <T extends JSIComponent> T createExtensionProxy(final Class<T> extClass, PluginType type) {
        if (methodNewExtension == null) {
            Log.e(TAG, "newExtension method is not exists.");
            return null;
        }
        if (!supportedTypes.contains(type.value)) {
            Log.e(TAG, "Extension type " + type + " is NOT supported.");
            return null;
        }
        if (sharedEnabledTypes.contains(type.value)) {
            try {
                // Static invocation with a null receiver, passing the type's integer value.
                Object object = methodNewExtension.invoke(null, type.value);
                if (object != null) {
                    Class<?>[] interfaces = new Class<?>[1];
                    interfaces[0] = extClass;
                    // The proxy implements only extClass, so the unchecked cast to T holds.
                    Object proxy = Proxy.newProxyInstance(extClass.getClassLoader(), interfaces, new ExtensionInvocationHandler(object));
                    return (T) proxy;
                } else {
                    Log.e(TAG, "JsView newExtension return null.");
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to create ExtensionProxy.", e);
            }
        }
        return null;
    }

    private JSIPlugin() {
    }

    public static JSIURLConnection openConnection(URL url) throws IOException {
        return openConnection(url, 0, null);
    }

    public static JSIURLConnection openConnection(URL url, int retryCount, Exception lastError) throws IOException {
        URLConnection connection = null;

        // A new proxy and handler are built on every call, so the handler's method cache lasts for
        // this one connection only.
        ConnectionFactory urlResolveExtension = createExtensionProxy(ConnectionFactory.class, PluginType.URLResolve);
        if (urlResolveExtension == null) {
            Log.i(TAG, "No URLResolve from extension, use default.");
            // The fallback ignores retryCount and lastError.
            urlResolveExtension = (url1, retryCount1, lastError1) -> url1.openConnection();
        }
        connection = urlResolveExtension.openConnection(url, retryCount, lastError);
        // An extension that returns null also falls back to the default connection.
        if (connection == null) {
            Log.i(TAG, "Using default openConnection.");
            connection = url.openConnection();
        }
        return new JSIURLConnection(url, connection);
    }

    private static class ExtensionInvocationHandler implements InvocationHandler {
        private Object extension;
        /**
         * Keyed by method name; each set holds resolved overloads, which are told apart by exact
         * parameter types.
         */
        private HashMap<String, Set<Method>> methodCache = new HashMap<>();

        private ExtensionInvocationHandler(Object ext) {
            this.extension = ext;
        }

        /**
         * Matches by name and by exact equality of the parameter-type arrays, with no widening or
         * subtype matching. The cache is checked first. Otherwise the declared methods of the
         * extension's class and then of each superclass are scanned, so a subclass declaration
         * wins and private methods are reachable through setAccessible.
         */
        private Method resolveMethod(Method extMethod) throws NoSuchMethodException {
            String methodName = extMethod.getName();
            Class<?>[] parameterTypes = extMethod.getParameterTypes();

            Set<Method> cachedMethods = methodCache.get(methodName);
            if (cachedMethods == null) {
                cachedMethods = new HashSet<>();
                methodCache.put(methodName, cachedMethods);
            }
            for (Method method : cachedMethods) {
                Class<?>[] types = method.getParameterTypes();
                if (Arrays.equals(parameterTypes, types)) {
                    return method;
                }
            }

            // Walk up the class hierarchy of the extension object to find a matching method
            Class extClass = extension.getClass();
            Class scanClass = extClass;
            while (scanClass != null) {
                Method[] methods = scanClass.getDeclaredMethods();
                for (Method method : methods) {
                    Class<?>[] types = method.getParameterTypes();
                    if (method.getName().equals(methodName) && Arrays.equals(parameterTypes, types)) {
                        method.setAccessible(true);
                        cachedMethods.add(method);
                        return method;
                    }
                }
                scanClass = scanClass.getSuperclass();
            }
            // Reached when no class in the chain declares a match; methods declared only on
            // interfaces are not scanned.
            throw new NoSuchMethodException("Failed to find method: " + methodName + " from " + extension.getClass());
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Method extMethod = resolveMethod(method);
            // An exception thrown by the extension reaches the proxy caller as thrown.
            try {
                return extMethod.invoke(extension, args);
            } catch (InvocationTargetException e) {
                throw ExtensionInvocationHandler.<RuntimeException>rethrow(e.getTargetException() != null ? e.getTargetException() : e);
            }
        }

        /**
         * Inferring E as RuntimeException lets a checked target exception be thrown without
         * wrapping. The RuntimeException return type only lets the caller write throw.
         */
        @SuppressWarnings("unchecked")
        private static <E extends Throwable> RuntimeException rethrow(Throwable t) throws E {
            throw (E) t;
        }
    }

    @CalledByReflect
    static Set<Integer> syncSupportedExtensions(Method _newExtensionMethod, Set<Integer> jsViewTypes, Set<Integer> jsViewEnabledTypes) {
        _newExtensionMethod.setAccessible(true);
        methodNewExtension = _newExtensionMethod;

        // supportedTypes gains the intersection of core and JsView values; for example, core
        // {1,2,3} and JsView {2,3,5} add {2,3}. The set is only added to and never cleared.
        Set<Integer> coreTypes = PluginType.getAllValues();
        for (int coreType : coreTypes) {
            for (int jsViewType : jsViewTypes) {
                if (coreType == jsViewType) {
                    supportedTypes.add(coreType);
                }
            }
        }

        // Enabled types outside the intersection are only logged. They stay in sharedEnabledTypes,
        // but createExtensionProxy() still rejects them through supportedTypes.
        for (int jsViewType : jsViewEnabledTypes) {
            boolean found = false;
            for (int supportType : supportedTypes) {
                if (jsViewType == supportType) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                Log.e(TAG, "Core not supported enabled type id=" + jsViewType);
            }
        }

        sharedEnabledTypes = jsViewEnabledTypes;

        Log.d(TAG, "JsView supported types: " + jsViewTypes);
        Log.d(TAG, "Core supported types: " + coreTypes);
        Log.d(TAG, "Sync supported types: " + supportedTypes);

        return supportedTypes;
    }

}
