// Stand-in for the class-reloading agent that loads this library: plain casts.
package com.zeroturnaround.jrebelbase.facade;

/**
 * Casts and instanceof operands; without the agent no object needs converting.
 */
public class g {
  public static <T> T convertForCast(Object o, Class<T> klass) {
    return klass.cast(o);
  }

  public static Object convertForInstanceOf(Object o, Class<?> klass) {
    return o;
  }
}
