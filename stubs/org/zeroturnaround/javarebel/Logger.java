// Stand-in for the class-reloading agent that loads this library: a logger on standard error.
package org.zeroturnaround.javarebel;

/**
 * Writes each line to standard error after the logger's name.
 */
public class Logger {
  private final String name;

  Logger(String name) {
    this.name = name;
  }

  public boolean isEnabled() {
    return true;
  }

  public void log(String message) {
    System.err.println(name + ": " + message);
  }

  public void error(String message, Throwable t) {
    log(message);
    t.printStackTrace(System.err);
  }
}
