/*
 * Formats values for signatures and error messages without running any code of the described
 * objects. A class array becomes a parenthesized list of names, and an object becomes its class
 * name and identity hash, which is the form ReflectionUtilTest expects in messages about an object
 * whose toString throws.
 */
package org.zeroturnaround.javarebel.integration.util;

/**
 * String forms for signatures and error reports.
 */
public class MiscUtil {
  /**
   * Names each class in full, in order: "(java.lang.String,int)", and "()" for none.
   */
  public static String toString(Class<?>[] classes) {
    StringBuilder sb = new StringBuilder("(");
    for (int i = 0; i < classes.length; i++) {
      if (i > 0) {
        sb.append(',');
      }
      // getName gives binary names, so int[] appears as "[I" and a nested class as "Outer$Inner";
      // a null element throws NullPointerException here.
      sb.append(classes[i].getName());
    }
    return sb.append(')').toString();
  }

  /**
   * Class name and identity hash, as Object.toString gives them, without calling the object's own
   * toString; "null" for null.
   */
  public static String identityToString(Object o) {
    if (o == null) {
      return "null";
    }
    // identityHashCode ignores an overridden hashCode, so no method of the object itself runs.
    return o.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(o));
  }
}
