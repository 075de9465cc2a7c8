// Stand-in for the class-reloading agent that loads this library: hands out its Reloader.
package org.zeroturnaround.javarebel;

/**
 * Gives the Reloader in use.
 */
public class ReloaderFactory {
  private static Reloader instance = new Reloader();

  public static Reloader getInstance() {
    return instance;
  }
}
