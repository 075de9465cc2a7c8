/*
 * Turns each argument into a File, has FileUtil reduce the list to its outermost directories and
 * prints each with the result of the write check. Then it calls Greeter's private greet method by
 * name through ReflectionUtil and prints what it returns.
 */
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.integration.util.FileUtil;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;

/**
 * Prints the outermost of the given directories, whether each can be written, and what a private
 * method returns when called through ReflectionUtil.
 */
public class Example {
  public static void main(String[] args) {
    List<File> dirs = new ArrayList<File>();
    for (String arg : args) {
      dirs.add(new File(arg));
    }
    for (File dir : FileUtil.getUniqueParentDirs(dirs)) {
      // canWriteToDir creates a directory that is missing, as FileUtilTest shows, so this print
      // can leave new directories behind.
      System.out.println("outermost: " + dir + " writable: " + FileUtil.canWriteToDir(dir));
    }
    String greeting = ReflectionUtil.invoke(new Greeter(), "greet", "world");
    System.out.println("private method returned: " + greeting);
  }

  static class Greeter {
    private String greet(String who) {
      return "hello, " + who;
    }
  }
}
