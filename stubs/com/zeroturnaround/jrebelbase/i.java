// Stand-in for the class-reloading agent that loads this library: the base class of its helpers.
package com.zeroturnaround.jrebelbase;

/**
 * Base class of the library's helpers; without the agent it holds nothing.
 */
public class i {
  public i() {
  }

  public i(i parent) {
  }
}
