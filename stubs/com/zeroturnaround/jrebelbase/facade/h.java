// Stand-in for the class-reloading agent that loads this library: throwables as they are.
package com.zeroturnaround.jrebelbase.facade;

/**
 * Throwables about to be thrown; without the agent each is its own current version.
 */
public class h {
  public static Throwable getCurrentVersion(Throwable t) {
    return t;
  }
}
