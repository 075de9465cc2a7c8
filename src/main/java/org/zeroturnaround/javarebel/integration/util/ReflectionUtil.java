/*
 * Reflection helpers that find methods and fields by name on a class and its ancestors, make them
 * accessible, and then invoke, read or write them. The invoke overloads pack their arguments into
 * an array for invokeByArgs, which, like invokeStaticByArgs, resolves the target through
 * findDeclaredMethod by name and runtime argument types and calls setAccessible before invoking.
 * Field getters and setters search from the given class toward the top of the hierarchy and use
 * the first declared field with that name. Depending on the method, a failure is thrown as a
 * RuntimeException around the cause, logged and turned into null, or swallowed and turned into
 * null.
 */
package org.zeroturnaround.javarebel.integration.util;

import com.zeroturnaround.jrebelbase.facade.a;
import com.zeroturnaround.jrebelbase.facade.ac;
import com.zeroturnaround.jrebelbase.facade.am;
import com.zeroturnaround.jrebelbase.facade.an;
import com.zeroturnaround.jrebelbase.facade.g;
import com.zeroturnaround.jrebelbase.facade.h;
import com.zeroturnaround.jrebelbase.i;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;

public class ReflectionUtil extends i {
  public ReflectionUtil() {
  }

  /**
   * The cast to T is unchecked here, so a wrong T only shows up as a ClassCastException where the
   * caller assigns the result.
   */
  @SuppressWarnings("unchecked")
  public static <T> T invoke(Object reference, String methodName, Object a1, Object a2, Object a3) {
    return (T)invokeByArgs(reference, methodName, new Object[] {a1, a2, a3});
  }

  @SuppressWarnings("unchecked")
  public static <T> T invoke(Object reference, String methodName, Object a1, Object a2) {
    return (T)invokeByArgs(reference, methodName, new Object[] {a1, a2});
  }

  @SuppressWarnings("unchecked")
  public static <T> T invoke(Object reference, String methodName, Object a1) {
    return (T)invokeByArgs(reference, methodName, new Object[] {a1});
  }

  @SuppressWarnings("unchecked")
  public static <T> T invoke(Object reference, String methodName) {
    return (T)invokeByArgs(reference, methodName, new Object[] {});
  }

  /**
   * Lookup starts at the runtime class of reference, so methods declared in superclasses are found
   * too. A null reference makes getClass throw, and that exception is caught and rethrown like any
   * other failure, as is an InvocationTargetException from the called method.
   */
  public static Object invokeByArgs(Object reference, String methodName, Object... args) {
    try {
      Method m = findDeclaredMethod(reference.getClass(), methodName, args);
      setAccessible(m);
      return m.invoke(reference, args);
    } catch (Exception ex) {
      throw (RuntimeException) h.getCurrentVersion(new RuntimeException(ex));
    }
  }

  /**
   * Same lookup as invokeByArgs, but the receiver passed to Method.invoke is null, so the matched
   * method has to be static or the call fails.
   */
  public static Object invokeStaticByArgs(Class<?> klass, String methodName, Object... args) {
    try {
      Method m = findDeclaredMethod(klass, methodName, args);
      setAccessible(m);
      return m.invoke(null, args);
    } catch (Exception ex) {
      throw (RuntimeException) h.getCurrentVersion(new RuntimeException(ex));
    }
  }

  /**
   * Subclasses are visited before their superclasses, and sigs keeps name plus parameter types, so
   * an inherited copy of an overridden method is dropped. Example: B extends A and both declare
   * run(String); calling with "x" keeps B.run and skips A.run. If run(String) and run(Object) both
   * exist, "x" fits both and the lookup fails as ambiguous.
   */
  public static Method findDeclaredMethod(Class<?> klass, String methodName, Object... args) throws NoSuchMethodException {
    List<Method> ms = new ArrayList<Method>();
    Set<String> sigs = new HashSet<String>();
    for (Class<?> current = klass; current != null; current = ac.getSuperclass(current)) {
      Method[] allMethods = am.getCurrentClass(current).getDeclaredMethods();

      for (int i = 0, arrayLength = a.arrayLength(allMethods); i < arrayLength; i++) {
        Method method = g.convertForCast(a.arrayLoad(allMethods, i), Method.class);
        if (!method.getName().equals(methodName) || !acceptsParameters(method, args)) {
          continue;
        }
        // Private methods bypass the signature set, so a private method in a superclass with the
        // same signature as one in a subclass counts as a second match.
        if (Modifier.isPrivate(method.getModifiers()) || sigs.add(sig(method))) {
          ms.add(method);
        }
      }
    }
    // Exactly one candidate must remain. Both the ambiguous case and the empty case are reported
    // as NoSuchMethodException.
    if (ms.size() > 1) {
      throw (NoSuchMethodException) h.getCurrentVersion(new NoSuchMethodException("ambiguous match: " + methodName + " on class " + ac.getName(klass)));
    }
    if (ms.isEmpty()) {
      throw (NoSuchMethodException) h.getCurrentVersion(new NoSuchMethodException("no such method: " + methodName + " on class " + ac.getName(klass)));
    }
    return g.convertForCast(ms.get(0), Method.class);
  }

  private static String sig(Method m) {
    return m.getName() + MiscUtil.toString(m.getParameterTypes());
  }

  /**
   * The argument count must equal the parameter count, with no varargs expansion. A null argument
   * is accepted for any parameter type, primitives included. Any other argument must be an
   * instance of the declared type or, for a primitive parameter, of its exact wrapper.
   */
  private static boolean acceptsParameters(Method m, Object[] args) {
    Class<?>[] parameterTypes = m.getParameterTypes();
    if (parameterTypes.length != a.arrayLength(args)) {
      return false;
    }
    for (int i = 0; i < parameterTypes.length; i++) {
      if (a.arrayLoad(args, i) != null && !ac.isInstance(parameterTypes[i], a.arrayLoad(args, i)) && !isBoxed(parameterTypes[i], a.arrayLoad(args, i))) {
        return false;
      }
    }
    return true;
  }

  /**
   * There is no widening. An Integer passed for a long parameter returns false, and any
   * non-primitive klass also returns false.
   */
  private static boolean isBoxed(Class<?> klass, Object param) {
    if (boolean.class.equals(klass)) {
      return param instanceof Boolean;
    } else if (byte.class.equals(klass)) {
      return param instanceof Byte;
    } else if (char.class.equals(klass)) {
      return param instanceof Character;
    } else if (short.class.equals(klass)) {
      return param instanceof Short;
    } else if (int.class.equals(klass)) {
      return param instanceof Integer;
    } else if (long.class.equals(klass)) {
      return param instanceof Long;
    } else if (float.class.equals(klass)) {
      return g.convertForInstanceOf(param, Float.class) instanceof Float;
    } else if (double.class.equals(klass)) {
      return g.convertForInstanceOf(param, Double.class) instanceof Double;
    }
    return false;
  }

  /**
   * A null result can mean the field holds null, no class in the hierarchy declares it, or an
   * exception was logged.
   */
  public static <T> T getFieldValue(Object reference, String fieldName) {
    try {
      return getFieldValue(reference.getClass(), reference, fieldName);
    } catch (Exception ex) {
      LoggerFactory.getLogger("ReflectionUtil").error("Searching for " + MiscUtil.identityToString(reference) + "." + fieldName + " but got:" + ex.getMessage(), ex);
    }
    return null;
  }

  public static <T> T getFieldValue(Class<?> klass, String fieldName) {
    try {
      return getFieldValue(klass, null, fieldName);
    } catch (Exception ex) {
      LoggerFactory.getLogger("ReflectionUtil").error("Searching for " + ac.getName(klass) + "." + fieldName + " but got:" + ex.getMessage(), ex);
    }
    return null;
  }

  /**
   * The first class in the chain that declares the name wins, so a subclass field hides a
   * superclass field of the same name. With a null reference only a static field can be read.
   */
  @SuppressWarnings("unchecked")
  private static <T> T getFieldValue(Class<?> klass, Object reference, String fieldName)
  throws IllegalArgumentException, IllegalAccessException {
    Class<?> current = klass;
    while (current != null) {
      try {
        Field field = am.getCurrentClass(current).getDeclaredField(fieldName);
        setAccessible(field);
        return (T)field.get(reference);
      } catch (NoSuchFieldException e) {
        current = ac.getSuperclass(current);
      }
    }
    return null;
  }

  public static void setFieldValue(Object reference, String fieldName, Object value) {
    setFieldValue(reference, reference.getClass(), fieldName, value);
  }

  public static void setFieldValueOrFail(Object reference, String fieldName, Object value) throws Exception {
    setFieldValueOrFail(reference, reference.getClass(), fieldName, value);
  }

  public static void setFieldValue(Object reference, Class<?> klass, String fieldName, Object value) {
    try {
      setFieldValueOrFail(reference, klass, fieldName, value);
    } catch (Exception ex) {
      LoggerFactory.getLogger("ReflectionUtil").error("Searching for " + MiscUtil.identityToString(reference) + "." + fieldName + " but got:" + ex.getMessage(), ex);
    }
  }

  /**
   * Unlike the getters, a missing field is an error here. After the loop, error holds the
   * exception from the topmost class tried. The null check on klass comes first because otherwise
   * the loop would not run and error would still be null when thrown.
   */
  public static void setFieldValueOrFail(Object reference, Class<?> klass, String fieldName, Object value) throws Exception {
    if (klass == null) {
      throw (IllegalArgumentException) h.getCurrentVersion(new IllegalArgumentException("klass == null"));
    }

    NoSuchFieldException error = null;

    Class<?> current = klass;
    while (current != null) {
      try {
        Field field = am.getCurrentClass(current).getDeclaredField(fieldName);
        setAccessible(field);
        field.set(reference, value);
        return;
      } catch (NoSuchFieldException e) {
        error = e;
        current = ac.getSuperclass(current);
      }
    }
    throw (NoSuchFieldException) h.getCurrentVersion(error);
  }

  /**
   * When a security manager is installed, the call runs inside doPrivileged, so the permission
   * check uses this class's own protection domain rather than its callers'.
   */
  public static void setAccessible(final AccessibleObject o) {
    if (System.getSecurityManager() == null) {
      o.setAccessible(true);
    } else {
      AccessController.doPrivileged(new PrivilegedAction<Object>() {
        public Object run() {
          o.setAccessible(true);
          return null;
        }
      });
    }
  }

  /**
   * Only klass itself is searched, not its ancestors. A missing field, a NoClassDefFoundError or a
   * SecurityException all give null.
   */
  public static Field getDeclaredField(Class<?> klass, String fieldName) {
    try {
      Field field = am.getCurrentClass(klass).getDeclaredField(fieldName);
      field.setAccessible(true);
      return field;
    } catch (NoClassDefFoundError e) {
    } catch (SecurityException e) {
    } catch (NoSuchFieldException e) {
    }
    return null;
  }

  /**
   * Matches exact parameter types, unlike the runtime-type matching in findDeclaredMethod, and
   * returns null instead of throwing.
   */
  public static Method getDeclaredMethod(Class<?> klass, String name, Class<?>... args) {
    try {
      an nnac = am.convertArgsAndName(klass, name, args);
      Method method = nnac.clazz.getDeclaredMethod(nnac.name, nnac.args);
      method.setAccessible(true);
      return method;
    } catch (SecurityException e) {
    } catch (NoSuchMethodException e) {
    }
    return null;
  }

  /**
   * The returned constructor is not made accessible, unlike the results of getDeclaredField and
   * getDeclaredMethod.
   */
  public static Constructor<?> getDeclaredConstructor(Class<?> klass, Class<?>... args) {
    try {
      an nac = am.convertArgs(klass, args);
      return nac.clazz.getDeclaredConstructor(nac.args);
    } catch (SecurityException e) {
    } catch (NoSuchMethodException e) {
    }
    return null;
  }

  /**
   * Names are tried in order and the first class that loads is returned. Only
   * ClassNotFoundException moves on to the next name; an empty names array goes straight to the
   * exception.
   */
  public static Class<?> getClassForAnyName(ClassLoader cl, String... names) {
    for (String name : names) {
      try {
        return cl.loadClass(name);
      } catch (ClassNotFoundException cnfe) {
      }
    }
    throw (RuntimeException) h.getCurrentVersion(new RuntimeException("None of the following classes were found: " + Arrays.asList(names)));
  }

  /**
   * Both instance checks run before any field is written, so a mismatch leaves dest untouched.
   * Only fields declared directly in klass are copied, not inherited ones. Static fields are
   * always skipped, and final fields are skipped unless ReloaderFactory reports klass as
   * reloadable.
   */
  public static void copyDeclaredFields(Class<?> klass, Object src, Object dest) {
    if (!ac.isInstance(klass, src)) {
      throw (RuntimeException) h.getCurrentVersion(new RuntimeException("src should be instance of klass"));
    }
    if (!ac.isInstance(klass, dest)) {
      throw (RuntimeException) h.getCurrentVersion(new RuntimeException("dest should be instance of klass"));
    }
    Field[] fields = am.getCurrentClass(klass).getDeclaredFields();
    for (Field field : fields) {
      if (Modifier.isStatic(field.getModifiers())) {
        continue;
      }
      if (Modifier.isFinal(field.getModifiers()) && !(ReloaderFactory.getInstance().isReloadableClass(klass))) {
        continue;
      }
      field.setAccessible(true);
      try {
        field.set(dest, field.get(src));
      } catch (IllegalArgumentException e) {
        throw (RuntimeException) h.getCurrentVersion(new RuntimeException(e));
      } catch (IllegalAccessException e) {
        throw (RuntimeException) h.getCurrentVersion(new RuntimeException(e));
      }
    }
  }

  public ReflectionUtil(i parent) {
    super(parent);
  }

}
