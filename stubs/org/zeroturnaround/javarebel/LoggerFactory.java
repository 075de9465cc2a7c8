// Stand-in for the class-reloading agent that loads this library: hands out loggers.
package org.zeroturnaround.javarebel;

/**
 * Gives a logger for a name.
 */
public class LoggerFactory {
  public static Logger getLogger(String name) {
    return new Logger(name);
  }
}
