/*
 * Gson reflection accessor that makes any field, method or constructor accessible by calling
 * setAccessible(true), with no checks of its own.
 */
package gson.reflect.access;

import com.google.gson.internal.reflect.ReflectionAccessor;

import java.lang.reflect.AccessibleObject;

public final class AccessibleReflectionAccessor extends ReflectionAccessor {
  public AccessibleReflectionAccessor() {
  }

  @Override
  public void makeAccessible(AccessibleObject target) {
    target.setAccessible(true);
  }
}
