/*
 * Tests ReflectionUtil on the fixture classes Base, Child, Copied and Loud declared below. They
 * are top-level classes, so private members are reached only through reflection. stderrOf captures
 * what a call logs to standard error, and one test replaces ReloaderFactory's static instance by
 * reflection and restores it in a finally block.
 */
package org.zeroturnaround.javarebel.integration.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

import org.junit.Test;
import org.zeroturnaround.javarebel.Reloader;
import org.zeroturnaround.javarebel.ReloaderFactory;

public class ReflectionUtilTest {
  @Test
  public void invokeCallsByNameWithNoneToThreeArguments() {
    Child child = new Child();
    // secret is private and declared only in Base, so invoke on a Child must search superclasses
    // and open private methods.
    assertEquals("secret", ReflectionUtil.invoke(child, "secret"));
    // The three join overloads are told apart by the number of arguments.
    assertEquals("x", ReflectionUtil.invoke(child, "join", "x"));
    assertEquals("xy", ReflectionUtil.invoke(child, "join", "x", "y"));
    assertEquals("xyz", ReflectionUtil.invoke(child, "join", "x", "y", "z"));
    // Both Base.greet and Child.greet fit, and the override in Child runs, giving "child me".
    assertEquals("child me", ReflectionUtil.invokeByArgs(child, "greet", "me"));
  }

  @Test
  public void invokeWrapsWhatTheMethodThrows() {
    try {
      ReflectionUtil.invoke(new Child(), "fail");
      fail();
    } catch (RuntimeException e) {
      // The method's own exception is two causes deep: the RuntimeException wraps an
      // InvocationTargetException, which wraps the IllegalStateException.
      assertTrue(e.getCause() instanceof InvocationTargetException);
      assertEquals("boom", e.getCause().getCause().getMessage());
    }
  }

  @Test
  public void invokeStaticByArgs() {
    // The boxed Integer 21 must match twice's int parameter; the int result 42 comes back boxed.
    assertEquals(42, ReflectionUtil.invokeStaticByArgs(Child.class, "twice", 21));
  }

  @Test
  public void findDeclaredMethodFindsOneFittingMethod() throws Exception {
    // Child.greet is found, not the Base.greet it overrides.
    assertEquals(Child.class, ReflectionUtil.findDeclaredMethod(Child.class, "greet", "me").getDeclaringClass());
    // over(Object) and over(String) both accept "s", and no most specific one is chosen, so the
    // lookup fails as ambiguous.
    assertNoMethod("ambiguous match: over", "over", "s");
    // when(java.util.Date) and when(java.sql.Date) are overloads, not an override.
    assertNoMethod("ambiguous match: when", "when", new java.sql.Date(0));
    assertNoMethod("no such method: nope", "nope");
    // An Integer does not fit the long parameter of wide: boxed arguments are not widened.
    assertNoMethod("no such method: wide", "wide", 1);
  }

  private static void assertNoMethod(String message, String name, Object... args) {
    try {
      ReflectionUtil.findDeclaredMethod(Child.class, name, args);
      fail();
    } catch (NoSuchMethodException e) {
      // The message is passed as the assertion text, so a failure shows the actual message.
      assertTrue(e.getMessage(), e.getMessage().startsWith(message));
    }
  }

  @Test
  public void getFieldValueReadsNearestField() {
    // Child.name hides Base.name, and the nearest declaration wins.
    assertEquals("child", ReflectionUtil.getFieldValue(new Child(), "name"));
    assertNull(ReflectionUtil.getFieldValue(new Child(), "missing"));
    // Given a Class, the static field label is read.
    assertEquals("base", ReflectionUtil.getFieldValue(Base.class, "label"));
    String err = stderrOf(new Runnable() {
      public void run() {
        // The cast selects the instance overload, and a null target logs to standard error and
        // gives null instead of throwing.
        assertNull(ReflectionUtil.getFieldValue((Object) null, "x"));
      }
    });
    assertTrue(err, err.contains("Searching for null.x but got:"));
  }

  @Test
  public void setFieldValueWritesInheritedField() throws Exception {
    Child child = new Child();
    // count is declared in Base, so setting it through a Child needs the superclass search; 5 is
    // boxed and unboxed into the int field.
    ReflectionUtil.setFieldValue(child, "count", 5);
    assertEquals(5, child.count);
    ReflectionUtil.setFieldValueOrFail(child, "count", 6);
    assertEquals(6, child.count);
  }

  @Test
  public void setFieldValueFailures() throws Exception {
    try {
      ReflectionUtil.setFieldValueOrFail(new Child(), "missing", 1);
      fail();
    } catch (NoSuchFieldException e) {
    }
    try {
      // A null class with a target object is rejected with IllegalArgumentException.
      ReflectionUtil.setFieldValueOrFail(new Child(), null, "count", 1);
      fail();
    } catch (IllegalArgumentException e) {
    }
    final Loud loud = new Loud();
    String err = stderrOf(new Runnable() {
      public void run() {
        ReflectionUtil.setFieldValue(loud, "missing", 1);
      }
    });
    // The expected text is built from the identity hash because Loud.toString throws, so the
    // message must be formed without calling it.
    String name = Loud.class.getName() + "@" + Integer.toHexString(System.identityHashCode(loud));
    assertTrue(err, err.contains("Searching for " + name + ".missing but got:"));
  }

  @Test
  public void setAccessibleOpensPrivateField() throws Exception {
    Field field = Base.class.getDeclaredField("hidden");
    ReflectionUtil.setAccessible(field);
    // hidden is private in another top-level class, so field.get works only after setAccessible.
    assertEquals(1, field.get(new Base()));
  }

  @Test
  public void getDeclaredMembersOfTheClassItself() {
    assertNotNull(ReflectionUtil.getDeclaredField(Child.class, "name"));
    // These lookups search only the class itself: count and secret live in Base, and Child has
    // only its default constructor, so each gives null rather than an exception.
    assertNull(ReflectionUtil.getDeclaredField(Child.class, "count"));
    assertNotNull(ReflectionUtil.getDeclaredMethod(Child.class, "greet", String.class));
    assertNull(ReflectionUtil.getDeclaredMethod(Child.class, "secret"));
    assertNotNull(ReflectionUtil.getDeclaredConstructor(Copied.class, String.class, String.class));
    assertNull(ReflectionUtil.getDeclaredConstructor(Child.class, String.class));
  }

  @Test
  public void getClassForAnyNameLoadsFirstThatExists() {
    ClassLoader cl = getClass().getClassLoader();
    // The name that cannot be loaded is skipped, and the first one that loads is returned.
    assertSame(String.class, ReflectionUtil.getClassForAnyName(cl, "no.Such", "java.lang.String"));
    try {
      ReflectionUtil.getClassForAnyName(cl, "no.A", "no.B");
      fail();
    } catch (RuntimeException e) {
      // When no name loads, the message ends with every tried name in list form.
      assertTrue(e.getMessage().endsWith("[no.A, no.B]"));
    }
  }

  @Test
  public void copyDeclaredFieldsCopiesFinalOnlyWhenReloadable() {
    Copied dest = new Copied("old", "old");
    ReflectionUtil.copyDeclaredFields(Copied.class, new Copied("new", "new"), dest);
    // With the stub Reloader no class is reloadable, so text is copied while the final field fixed
    // keeps "old".
    assertEquals("new", dest.text);
    assertEquals("old", dest.fixed);

    Reloader old = ReloaderFactory.getInstance();
    // A null target with a class sets the private static field, so every class now counts as
    // reloadable.
    ReflectionUtil.setFieldValue(null, ReloaderFactory.class, "instance", new Reloader() {
      public boolean isReloadableClass(Class<?> klass) {
        return true;
      }
    });
    try {
      // Copied.SHARED is static final: copying it would throw.
      ReflectionUtil.copyDeclaredFields(Copied.class, new Copied("new", "new"), dest);
      // Once the class is reloadable, the final instance field is copied as well.
      assertEquals("new", dest.fixed);
    } finally {
      // The stub's Reloader is put back even if the assertions fail, so other tests still see it.
      ReflectionUtil.setFieldValue(null, ReloaderFactory.class, "instance", old);
    }
  }

  @Test
  public void copyDeclaredFieldsRejectsOtherClasses() {
    Copied dest = new Copied("old", "old");
    // Each pair puts a String in place of a Copied: first as the source, then as the destination.
    for (Object[] pair : new Object[][] {{"src", dest}, {new Copied("new", "new"), "dest"}}) {
      try {
        ReflectionUtil.copyDeclaredFields(Copied.class, pair[0], pair[1]);
        fail();
      } catch (RuntimeException e) {
        assertTrue(e.getMessage().endsWith("should be instance of klass"));
      }
    }
    // dest is unchanged, so the instance check runs before anything is copied.
    assertEquals("old", dest.text);
  }

  private static String stderrOf(Runnable r) {
    PrintStream old = System.err;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // autoflush makes each println reach the buffer at once; the finally block restores standard
    // error even if r throws.
    System.setErr(new PrintStream(out, true));
    try {
      r.run();
    } finally {
      System.setErr(old);
    }
    return out.toString();
  }
}

// Top-level rather than nested, so that the test class gets no nestmate access to private members.
class Base {
  /**
   * Static, so it can be read through Base.class with no instance.
   */
  static String label = "base";

  /**
   * Private, and read only after setAccessible in setAccessibleOpensPrivateField.
   */
  private int hidden = 1;

  /**
   * Hidden by Child.name, so a lookup that starts at Child gives "child".
   */
  String name = "base";

  /**
   * Declared only here, so a Child lookup must go up to Base to find it.
   */
  int count;

  private String secret() {
    return "secret";
  }

  String greet(String who) {
    return "base " + who;
  }

  String join(String x) {
    return x;
  }

  String join(String x, String y) {
    return x + y;
  }

  String join(String x, String y, String z) {
    return x + y + z;
  }

  void when(java.util.Date d) {
  }

  /**
   * Throws on purpose, to test how invoke wraps a method's exception.
   */
  void fail() {
    throw new IllegalStateException("boom");
  }
}

class Child extends Base {
  String name = "child";

  String greet(String who) {
    return "child " + who;
  }

  /**
   * Both over methods accept a String, which makes an ambiguous match on purpose.
   */
  void over(Object o) {
  }

  void over(String s) {
  }

  /**
   * Takes a long, so a boxed Integer argument finds no fitting method.
   */
  void wide(long l) {
  }

  void when(java.sql.Date d) {
  }

  static int twice(int n) {
    return 2 * n;
  }
}

class Copied {
  /**
   * Static final: copyDeclaredFields must skip it even when final instance fields are copied.
   */
  static final Object SHARED = new Object();

  String text;

  /**
   * Final, so it is copied only when the class is reloadable.
   */
  final String fixed;

  Copied(String text, String fixed) {
    this.text = text;
    this.fixed = fixed;
  }
}

class Loud {
  /**
   * Throws, so a test fails if a message about a Loud object calls toString.
   */
  public String toString() {
    throw new IllegalStateException("no toString");
  }
}
