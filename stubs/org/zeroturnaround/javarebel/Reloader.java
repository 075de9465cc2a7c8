// Stand-in for the class-reloading agent that loads this library: no class is reloaded here.
package org.zeroturnaround.javarebel;

/**
 * Tells whether a class can be reloaded; without the agent none can.
 */
public class Reloader {
  public boolean isReloadableClass(Class<?> klass) {
    return false;
  }
}
