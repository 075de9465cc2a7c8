// Stand-in for the class-reloading agent that loads this library: plain Class calls.
package com.zeroturnaround.jrebelbase.facade;

/**
 * Class queries; without the agent no class has a second version.
 */
public class ac {
  public static boolean isInstance(Class<?> klass, Object o) {
    return klass.isInstance(o);
  }

  public static Class<?> getSuperclass(Class<?> klass) {
    return klass.getSuperclass();
  }

  public static String getName(Class<?> klass) {
    return klass.getName();
  }
}
