/*
 * Bridges JavaScript objects to Java JSIExtraBase instances through reflection. Classes registered
 * with registerClass (three built-ins at construction) are declared into each native context by
 * initContext, parent classes first, together with their @JavascriptInterface method names and one
 * global property per named instance. Each context keeps its own ContextState mapping class names
 * and JavaScript object handles to Java objects. Calls from JavaScript arrive through dispatch:
 * onPlatformCreate binds an instance to the object handle before invoking, onPlatformDestroy
 * unbinds it afterwards, and every method is found by name, has its trailing array argument
 * repacked and is invoked, with failures reported as negative codes.
 */
package com.solvetra.jsi;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.solvetra.jsi.AbstractLayer.AbstractLayer;
import com.solvetra.jsi.JSIExtra.JSIExtraAdvance;
import com.solvetra.jsi.JSIExtra.JSIExtraBase;
import com.solvetra.jsi.JSIExtra.JSIExtraIDBDatabase;
import com.solvetra.jsi.JSIExtra.JSIExtraTimer;
import com.solvetra.jsi.JSIExtra.JSIExtraXMLHttpRequest;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.media.AsyncSQLiteDatabase;

public class JSIManager {

    /**
     * Created on the first getInstance call and never reset in this class.
     */
    private static JSIManager instance;

    /**
     * Classes declared into every context that initContext sets up; being a set, registering the
     * same class twice has no further effect.
     */
    Set<Class<? extends JSIExtraBase>> registeredClasses = Collections.synchronizedSet(new HashSet<>());

    /**
     * Named instances keyed by the global property name they are exposed under; createObject hands
     * out an instance from here when its class matches instead of constructing a new one.
     */
    private ConcurrentHashMap<String, JSIExtraBase> instances = new ConcurrentHashMap<>();


    /**
     * Per-context state, created fresh by initContext and dropped by destroyContext.
     */
    private class ContextState {

        /**
         * JavaScript class name, which is the Java simple name, to class; filled only when the
         * native declaration succeeds.
         */
        ConcurrentHashMap<String, Class<? extends JSIExtraBase>> classesByName = new ConcurrentHashMap<>();

        /**
         * Native JavaScript object handle to the Java object currently bound to it.
         */
        ConcurrentHashMap<Long, JSIExtraBase> objectsByHandle = new ConcurrentHashMap<>();

        /**
         * Creation callback per exact class, called by createObject after the object is bound.
         */
        ConcurrentHashMap<Class<? extends JSIExtraBase>, ObjectListener> listeners = new ConcurrentHashMap<>();
    }


    /**
     * ContextState per native context handle; the methods that look a context up assume
     * initContext already ran for that handle, since a missing entry leaves ctx null and the next
     * access throws NullPointerException.
     */
    private ConcurrentHashMap<Long, ContextState> contexts = new ConcurrentHashMap<>();

    /**
     * Reflected methods keyed as "fully.qualified.Class.name()", shared by all contexts; parameter
     * types are not part of the key.
     */
    private ConcurrentHashMap<String, Method> methodCache = new ConcurrentHashMap<>();

    private JSIManager()
    {
        registerBuiltins();
    }

    /**
     * Binds a Java object to a new JavaScript object handle and returns 0, or -9 for an undeclared
     * class name, -6 when the reusable instance is already bound in this context, -5 when the
     * class cannot be instantiated and -4 for any other reflection failure.
     */
    private int createObject(long contextHandle, long objectHandle, String className) {

        Log.d("JSI", JSIUtil.logPrefix() + " js_ctxhdl=" + contextHandle + " js_objhdl=" + objectHandle + " class_name=" + className);

        ContextState ctx = contexts.get(contextHandle);
        Class<? extends JSIExtraBase> clazz = ctx.classesByName.get(className);
        if (clazz == null)
        {
            return -9;
        }

        JSIExtraBase extraBase = null;
        try {

            //support reuse created object
            for (JSIExtraBase extra: instances.values()) {

                // Reuse needs the exact class, so an instance of a subclass does not satisfy a
                // request for its parent class.
                if (extra.getClass() != clazz) continue;

                extraBase = extra;

                //check active
                if (ctx.objectsByHandle.contains(extraBase)) {
                    // The contains call above is ConcurrentHashMap.contains, which tests values,
                    // so this branch is taken when the matched instance is already bound to some
                    // handle in this context.
                    Log.e("JSI", JSIUtil.logPrefix() + " Failed to create object " + clazz + " recreate.");
                    return -6;
                }

                break;
            }

            // No reusable instance matched; only on this path does a JSIExtraAdvance receive the
            // JavaScript handles, so a reused instance keeps whatever handles it had.
            if (extraBase == null) {

                //create a new instance
                Constructor<? extends JSIExtraBase> constructor = clazz.getDeclaredConstructor();
                // Allows private no-argument constructors; a class without one makes
                // getDeclaredConstructor throw NoSuchMethodException, which ends up as -4.
                constructor.setAccessible(true);
                extraBase = constructor.newInstance();

                //bind the javascript handles
                if (extraBase instanceof JSIExtraAdvance) {
                    ((JSIExtraAdvance) extraBase).setHandles(contextHandle, objectHandle);
                }
            }

            // Bound before the listener runs, so the object is already reachable through its
            // handle inside the callback.
            ctx.objectsByHandle.put(objectHandle, extraBase);

            //object creation callback
            if (ctx.listeners.containsKey(clazz)) {
                // Listener keys are exact classes, matching the reuse rule above.
                ctx.listeners.get(clazz).onObjectCreated(extraBase);
            }
        }
        catch (InstantiationException error) {
            Log.e("JSI", JSIUtil.logPrefix() + " Failed to create object " + clazz, error);
            return -5;
        }
        catch (Exception error) {
            Log.e("JSI", JSIUtil.logPrefix() + " Failed to create object " + clazz, error);
            return -4;
        }

        return 0;
    }

    private int declareClass(long contextHandle, Class<? extends JSIExtraBase> clazz)
    {
        String clazz_name = getExtraClassName(clazz);

        ContextState ctx = contexts.get(contextHandle);
        // Simple names are the key, so a second class with the same simple name from another
        // package is treated as already declared.
        if (ctx.classesByName.containsKey(clazz_name))
        {
            return 0;
        }

        // null when the superclass is not a JSIExtraBase type, which marks the top of the exposed
        // hierarchy.
        String superclass_name = getExtraClassName(clazz.getSuperclass());

        ArrayList<String> names = new ArrayList<String>();
        // getDeclaredMethods skips inherited methods, so a parent's methods are declared only with
        // the parent; overloads add the same name more than once.
        Method[] methods = clazz.getDeclaredMethods();
        for (Method m : methods) {
            if (!m.isAnnotationPresent(JavascriptInterface.class)) {
                continue;
            }
            names.add(m.getName());
        }
        String[] interfaces = names.toArray(new String[0]);

        int ret = AbstractLayer.Extra.NativeDeclareGlobalClass(contextHandle, clazz_name, superclass_name, interfaces);
        if (ret < 0)
        {
			Log.d("JSI", JSIUtil.logPrefix() + " Failed to declear " + clazz);
            return ret;
        }

        // Recorded only after native success, so a class whose declaration failed is tried again
        // on a later call.
        ctx.classesByName.put(clazz_name, clazz);

        Log.i("JSI", JSIUtil.logPrefix() + " Success to declear " + clazz_name);
        return ret;
    }

    /**
     * Recurses up to the root first, so each superclass is declared before the class extending it;
     * reaching null or Object ends with 0, and reaching a class outside JSIExtraBase's hierarchy
     * returns -9 before any class below it is declared.
     */
    private int declareClassHierarchy(long contextHandle, Class<? extends JSIExtraBase> clazz, boolean declareInMain)
    {
        if (null == clazz || clazz.equals(Object.class))
        {
            return 0;
        }
        if (!JSIExtraBase.class.isAssignableFrom(clazz))
        {
            Log.e("JSI", JSIUtil.logPrefix() + " Failed to cast class " + clazz);
            return -9;
        }

        int ret = declareClassHierarchy(contextHandle, (Class<? extends JSIExtraBase>)clazz.getSuperclass(), declareInMain);
        if (ret < 0)
        {
            return ret;
        }
        return declareClass(contextHandle, clazz);
    }

    /**
     * JavaScript-side names are Java simple names; returns null for classes outside JSIExtraBase's
     * hierarchy, including Object.
     */
    private String getExtraClassName(Class<?> clazz) {

        if (!JSIExtraBase.class.isAssignableFrom(clazz))
        {
            return null;
        }
        return clazz.getSimpleName();
    }

    /**
     * Returns the map key itself as the property name for JSIExtraBase objects and null for
     * anything else.
     */
    private String keyForExtra(String key, Object extra) {

        if (!JSIExtraBase.class.isAssignableFrom(extra.getClass()))
        {
            return null;
        }
        return key;
    }

    private Method findMethod(Class<?> klass, String methodName) throws NoSuchMethodException {

        String key = klass.getName() + "." + methodName + "()";
        Method method = methodCache.get(key);
        if (method != null) {
            return method;
        }

        Class<?> type = klass;
        while (method == null && type != null) {
            // Among overloads with the same name, whichever getDeclaredMethods lists first is
            // taken.
            for (Method m : type.getDeclaredMethods()) {
                if (m.getName().equals(methodName) && m.isAnnotationPresent(JavascriptInterface.class)) {
                    method = m;
                    break;
                }
            }

            type = type.getSuperclass();
        }

        // A miss is reported by throwing, which invokeMethod turns into -7.
        if (method == null) {
            throw new NoSuchMethodException(klass.getCanonicalName() + "." + methodName + "()");
        }

        // Lets non-public methods be invoked; done once before the method is cached.
        method.setAccessible(true);
        methodCache.put(key, method);
        return method;
    }

    private Method findMethodOn(Object object, String methodName) throws NoSuchMethodException {
        Class<?> clazz = object.getClass();
        return findMethod(clazz, methodName);
    }

    /**
     * Runs from the constructor, so these three classes are in registeredClasses before any
     * context is initialised.
     */
    private void registerBuiltins() {

        registerClass(JSIExtraTimer.class);

        registerClass(JSIExtraXMLHttpRequest.class);

        registerClass(JSIExtraIDBDatabase.class);
    }

    /**
     * For a non-main context every class passes. For the main context the class's own static
     * DeclareInMain() decides; if it is absent (getDeclaredMethod ignores inherited methods), not
     * static, or throws, a warning is logged and the class is still declared.
     */
    private boolean isDeclaredInMain(Class<? extends JSIExtraBase> clazz, boolean isMain)
    {
        if (!isMain)
        {
            return true;
        }

        boolean declaredInMain = true;
        try {
            Method apiMethod = clazz.getDeclaredMethod("DeclareInMain");
            declaredInMain = (boolean) apiMethod.invoke(null);
        }
        catch (Exception err)
        {
            Log.w("JSI", JSIUtil.logPrefix() + " Failed to found DeclareInMain() on " + clazz.getSimpleName() + ". " + err.getMessage());
        }

        return declaredInMain;
    }

    /**
     * Repacks flat JavaScript arguments for a method whose last parameter is an array. For
     * f(String a, Object... rest) given ["x", 1, 2], one fixed argument is copied and the rest
     * become Object[]{1, 2}, giving ["x", {1, 2}]; given ["x"] the result is ["x", null].
     */
    private Object[] adaptArguments(Method method, Object[] args) {

        Class<?>[] parameterTypes = method.getParameterTypes();

        // Do nothing if not var args.
        if (parameterTypes.length <= 0) {
            return args;
        }

        Class<?> varArgClass = parameterTypes[parameterTypes.length - 1];
        if (!varArgClass.isArray()) {
            return args;
        }
        // A trailing byte[] parameter is left as an ordinary argument and is not repacked.
        if (varArgClass.isAssignableFrom(byte[].class)) {
            return args;
        }

        // Sanity check.
        int numOfFixedArguments = parameterTypes.length - 1;
        // Fewer arguments than fixed parameters is rejected with IllegalArgumentException, which
        // invokeMethod reports as -3.
        if (args == null && numOfFixedArguments > 0) {
            throw new IllegalArgumentException();
        }
        if (args != null && numOfFixedArguments > args.length) {
            throw new IllegalArgumentException();
        }

        if (args == null) {
            // If we're here, we're dealing with a vararg method, and have been given
            // no arguments. Pass null for the variadic parameter.
            return new Object[]{ null };
        }

        // The last argument may be null, and args may be empty; then no class is taken from it.
        Class<?> lastArgClass = (args.length > 0 && args[args.length - 1] != null) ? args[args.length - 1].getClass() : null;
        // Same count, and the caller already supplied an Object[] for the array parameter, so the
        // arguments pass through unchanged.
        if (parameterTypes.length == args.length
                && varArgClass.isAssignableFrom(Object[].class)
                && lastArgClass != null
                && lastArgClass.isAssignableFrom(Object[].class)) {
            // We're already good to go
            return args;
        }

        Object[] adaptedArgs = new Object[parameterTypes.length];
        for (int i = 0; i < adaptedArgs.length - 1; ++i) {
            adaptedArgs[i] = args[i];
        }

        final int numOfVarArgs = args.length - (parameterTypes.length - 1);
        if (numOfVarArgs > 0) {
            int start = parameterTypes.length - 1;
            int end = args.length;
            List<Object> varArgs = Arrays.asList(args).subList(start, end);
            // The array uses the parameter's component type; Array.set throws
            // IllegalArgumentException when an argument cannot be stored in it, such as a String
            // into an int[].
            Object varArgArray = Array.newInstance(varArgClass.getComponentType(), varArgs.size());
            for (int i = 0; i < varArgs.size(); ++i) {
                Array.set(varArgArray, i, varArgs.get(i));
            }
            adaptedArgs[adaptedArgs.length - 1] = varArgArray;
        } else {
            // No variadic arguments were given.
            adaptedArgs[adaptedArgs.length - 1] = null;
        }

        return adaptedArgs;
    }

    /**
     * Only unbinds the handle; the Java object itself is not notified here, and a reusable
     * instance from instances becomes free for createObject again.
     */
    private int destroyObject(long contextHandle, long objectHandle, String className) {

        Log.d("JSI", JSIUtil.logPrefix() + " js_ctxhdl=" + contextHandle + " js_objhdl=" + objectHandle + " class_name=" + className);

        ContextState ctx = contexts.get(contextHandle);
        ctx.objectsByHandle.remove(objectHandle);
        return 0;
    }

    /**
     * Calls the named method on the object bound to objectHandle and stores its return value, null
     * for void methods, in result.data; returns -2 for no bound object, -7 for no such method, -8
     * when the method itself throws, -3 for an argument mismatch and -4 otherwise.
     */
    private int invokeMethod(long contextHandle, long objectHandle, String className, String propertyName,
                             Object[] args, AbstractLayer.Extra.Argument result) {

        ContextState ctx = contexts.get(contextHandle);
        JSIExtraBase extra = ctx.objectsByHandle.get(objectHandle);
        if (extra == null) {
            Log.e("JSI", JSIUtil.logPrefix() + " Failed to found object " + objectHandle);
            return -2;
        }

        try {
            Method method = findMethodOn(extra, propertyName);
            if (method == null) {
                Log.e("JSI", JSIUtil.logPrefix() + " Failed to found method " + propertyName);
                return -7;
            }

            Object fixed_args[] = adaptArguments(method, args);

            // An exception thrown by the method body arrives wrapped in InvocationTargetException
            // and becomes -8.
            result.data = method.invoke(extra, fixed_args);
        }
        catch (NoSuchMethodException error) {
            Log.e("JSI", JSIUtil.logPrefix() + " Failed to found method " + propertyName, error);
            return -7;
        }
        catch (InvocationTargetException error) {
            Log.e("JSI", JSIUtil.logPrefix() + " Failed to invoke method " + propertyName, error);
            return -8;
        }
        catch (IllegalArgumentException error) {
            Log.e("JSI", JSIUtil.logPrefix() + " Failed to exec method " + propertyName, error);
            return -3;
        }
        catch (Exception error) {
            Log.e("JSI", JSIUtil.logPrefix() + " Failed to exec method " + propertyName, error);
            return -4;
        }

        return 0;
    }

    /**
     * Creates the shared instance on first use with double-checked locking; the constructor
     * registers the built-in classes.
     */
    public static JSIManager getInstance() {

        if (instance == null) {
            synchronized (JSIManager.class) {
                if (instance == null) {
                    instance = new JSIManager();
                }
            }
        }
        return instance;
    }

    /**
     * Passes the Android context on to the database layer and, with the two paths, to
     * JSIExtraBase; no JavaScript context is touched here.
     */
    public void init(Context context, String filesDir, String cacheDir) {

        //init data directory
        AsyncSQLiteDatabase.initDataDirectory(context);

        //init files directory
        JSIExtraBase.initializeContext(context, filesDir, cacheDir);
    }

    /**
     * initContext reads the set when it runs, so a class registered now reaches only contexts
     * initialised afterwards.
     */
    public void registerClass(Class<? extends JSIExtraBase> registedClass) {

        registeredClasses.add(registedClass);
    }

    /**
     * Installs a fresh ContextState for the handle, replacing any earlier one, then declares the
     * registered classes, then the classes of named instances, then one global property per named
     * instance. The first negative result is returned at once, leaving the context registered but
     * only partly declared.
     */
    public int initContext(long contextHandle, boolean declareInMain) {

        Log.w("JSI", JSIUtil.logPrefix() + " timestamp=" + System.currentTimeMillis());

        ContextState contextState = new ContextState();
        contexts.put(contextHandle, contextState);

        int ret = 0;

        // Set order is unspecified, but parents are declared first and already declared names are
        // skipped, so a shared parent is declared once.
        for (Class<? extends JSIExtraBase> registedClass: registeredClasses) {

            if (!isDeclaredInMain(registedClass, declareInMain))
            {
                continue;
            }

            ret = declareClassHierarchy(contextHandle, registedClass, declareInMain);
            if (ret < 0) {
                Log.e("JSI", JSIUtil.logPrefix() + " Failed to declear " + registedClass);
                return ret;
            }
        }

        // Named instances may belong to classes that were never registered, so their hierarchies
        // are declared here too; names already declared return 0 at once.
        Iterator iter = instances.entrySet().iterator();

        while (iter.hasNext()) {

            ConcurrentHashMap.Entry entry = (ConcurrentHashMap.Entry)iter.next();
            Object val = entry.getValue();

            Class<? extends JSIExtraBase> clazz = ((JSIExtraBase)val).getClass();
            if (!isDeclaredInMain(clazz, declareInMain))
            {
                continue;
            }

            ret = declareClassHierarchy(contextHandle, clazz, declareInMain);
            if(ret < 0)
            {
                Log.e("JSI", JSIUtil.logPrefix() + " Failed to declear " + clazz);
                return ret;
            }
        }

        // Runs only after all classes exist, because each property is created with its class name;
        // an entry "timer" holding a JSIExtraTimer becomes a global property "timer" of class
        // JSIExtraTimer.
        for (ConcurrentHashMap.Entry<String, JSIExtraBase> entry : instances.entrySet())
        {
            String key = entry.getKey();
            JSIExtraBase extraBase  = entry.getValue();
            if (!isDeclaredInMain(extraBase.getClass(), declareInMain))
            {
                continue;
            }

            String className = getExtraClassName(extraBase.getClass());
            String name = keyForExtra(key, extraBase);
            ret = AbstractLayer.Extra.NativeDeclareGlobalProperty(contextHandle, className, name);
            if (ret < 0)
            {
                Log.e("JSI", JSIUtil.logPrefix() + " Failed to create " + name);
                return ret;
            }
        }

        Log.i("JSI", JSIUtil.logPrefix() + " end timestamp=" + System.currentTimeMillis());
        return 0;
    }

    /**
     * Drops only the Java-side state; no native call is made, and later calls for this handle find
     * no state.
     */
    public int destroyContext(long contextHandle) {
        Log.w("JSI", JSIUtil.logPrefix());

        contexts.remove(contextHandle);
        return 0;
    }

    // Dispatch a Javascript method call to the corresponding Java object.
    public int dispatch(long contextHandle, long objectHandle, String className, String methodName, Object[] arguments, AbstractLayer.Extra.Argument result) {

        // Binding happens before the invoke so the create call reaches the new instance; a failed
        // bind returns its code without invoking anything.
        if (methodName.equals("onPlatformCreate"))
        {
            int ret = createObject(contextHandle, objectHandle, className);
            if (ret < 0)
            {
                return ret;
            }
        }

        int ret = invokeMethod(contextHandle, objectHandle, className, methodName, arguments, result);

        // Unbinding comes after the invoke so onPlatformDestroy still reaches the object, and it
        // happens even when that invoke failed; the invoke's code is what gets returned.
        if (methodName.equals("onPlatformDestroy"))
        {
            destroyObject(contextHandle, objectHandle, className);
        }

        return ret;
    }

    /**
     * Returns the object bound to the handle only if it is a JSIExtraAdvance, otherwise null; the
     * cast to T is unchecked.
     */
    public <T extends JSIExtraAdvance> T getExtra(long js_ctx_hdl, long js_obj_hdl) {

        ContextState ctx = contexts.get(js_ctx_hdl);
        JSIExtraBase extra = ctx.objectsByHandle.get(js_obj_hdl);
        if (extra != null && extra instanceof JSIExtraAdvance) {
            return (T) extra;
        }

        return null;
    }

    /**
     * Called by createObject once a new or reused object is bound to a handle.
     */
    public interface ObjectListener {
        void onObjectCreated(JSIExtraBase extra);
    }
}
