package com.solvetra.jsi.AbstractLayer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks functions that are called by Reflection
 */

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface CalledByReflect {
}
