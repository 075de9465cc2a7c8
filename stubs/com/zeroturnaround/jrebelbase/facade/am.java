// Stand-in for the class-reloading agent that loads this library: classes as they are.
package com.zeroturnaround.jrebelbase.facade;

/**
 * Classes and member lookups; without the agent each class is its own current version.
 */
public class am {
  public static Class<?> getCurrentClass(Class<?> klass) {
    return klass;
  }

  public static an convertArgsAndName(Class<?> klass, String name, Class<?>[] args) {
    return new an(klass, name, args);
  }

  public static an convertArgs(Class<?> klass, Class<?>[] args) {
    return new an(klass, null, args);
  }
}
