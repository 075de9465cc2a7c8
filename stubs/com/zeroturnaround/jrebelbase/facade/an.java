// Stand-in for the class-reloading agent that loads this library: a member lookup's parts.
package com.zeroturnaround.jrebelbase.facade;

/**
 * The class, member name and argument types of a lookup.
 */
public class an {
  public final Class<?> clazz;

  public final String name;

  public final Class<?>[] args;

  public an(Class<?> clazz, String name, Class<?>[] args) {
    this.clazz = clazz;
    this.name = name;
    this.args = args;
  }
}
