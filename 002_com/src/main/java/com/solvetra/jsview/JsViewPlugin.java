/*
 * Connects creators registered by the app with a core loaded through a separate ClassLoader.
 * initial() reflectively calls the core's syncSupportedExtensions, passing a Method handle to
 * newExtension, every known type value and the set of types the app has enabled; the integers it
 * returns are added to coreSupportedTypes. The core can then call newExtension to build instances
 * by integer type. registerCreator returns false only once that support set exists and lacks the
 * type.
 */
package com.solvetra.jsview;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class JsViewPlugin  implements JsViewPluginInterface {
  public static final String TAG = "JsViewPlugin";
  public static final String JSVIEW_CORE_EXTENSION_CLASS_NAME = "com.solvetra.jsi.JSIPlugin";
  public static HashMap<Integer, Creator> creatorMethodMap = new HashMap<Integer, Creator> ();
  public static Set<Integer> coreSupportedTypes = null;
  public static Set<Integer> sharedEnabledTypes = new HashSet<Integer>();

  public static void initial(ClassLoader classLoader) {
    try {
      Class<?> cls = classLoader.loadClass(JSVIEW_CORE_EXTENSION_CLASS_NAME);
      Method mth = cls.getDeclaredMethod("syncSupportedExtensions", Method.class,Set.class,Set.class);
      Method getMethod = JsViewPlugin.class.getDeclaredMethod("newExtension", int.class);
      mth.setAccessible(true);

      Set<Integer> types = (Set<Integer>)mth.invoke(null, getMethod,Type.sets() ,sharedEnabledTypes);
      // Supported types accumulate across calls and are never removed.
      if(coreSupportedTypes == null){
        coreSupportedTypes = new HashSet<Integer>();
      }
      for(int item : types) {
        coreSupportedTypes.add(item);
      }
    }catch (Exception e) {
      Log.d(TAG,"JsView core is not support plugin.",e);
    }
  }

  public static Object newExtension(int type){
    // Returns null when no creator is registered for the integer.
    Creator creator = creatorMethodMap.get(type);
    if(creator == null)
      return null;

    return creator.newInstance(Type.get(type));
  }

  /**
   * Register a creator for the extension type
   * @param type extension type
   * @param creator creator of the extension
   * @return false if the loaded core does not support the type
   */
  public static boolean registerCreator(Type type, Creator creator) {
    // The type is recorded and the creator stored even when unsupported, replacing any earlier
    // creator for the same value.
    sharedEnabledTypes.add(type.value);
    creatorMethodMap.put(type.value,creator);
    if (coreSupportedTypes != null && !coreSupportedTypes.contains(type.value)){
      Log.w(TAG,"JsView: Not supported extension `"+type+"` in JsViewCore.");
      return false;
    }
    return true;
  }
}
