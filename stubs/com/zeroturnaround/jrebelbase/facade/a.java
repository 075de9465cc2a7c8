// Stand-in for the class-reloading agent that loads this library: plain array access.
package com.zeroturnaround.jrebelbase.facade;

/**
 * Array length and element access.
 */
public class a {
  public static int arrayLength(Object[] array) {
    return array.length;
  }

  public static Object arrayLoad(Object[] array, int index) {
    return array[index];
  }
}
