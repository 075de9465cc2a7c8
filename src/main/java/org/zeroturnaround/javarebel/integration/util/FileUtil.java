package org.zeroturnaround.javarebel.integration.util;

import com.zeroturnaround.jrebelbase.facade.a;
import com.zeroturnaround.jrebelbase.facade.ac;
import com.zeroturnaround.jrebelbase.facade.g;
import com.zeroturnaround.jrebelbase.facade.h;
import com.zeroturnaround.jrebelbase.i;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Static helpers for copying, deleting and probing files, and for reducing a set of directories to
 * their outermost members.
 */
public class FileUtil extends i {
  public FileUtil() {
  }

  private static final Random RANDOM = new Random();

  private static final Logger log = LoggerFactory.getLogger("Util");

  /**
   * Both streams are closed in finally whether or not the copy succeeds, and close failures are
   * ignored.
   */
  public static void copyFile(File from, File to) throws IOException {
    if (log.isEnabled()) {
      log.log("Copying " + from + " to " + to);
    }

    FileInputStream is = new FileInputStream(from);
    FileOutputStream os = null;

    try {
      os = new FileOutputStream(to);
      copy(is, os);
    } finally {
      closeQuietly(is);
      closeQuietly(os);
    }
  }

  /**
   * Takes ownership of the given stream: it is closed here even when the copy fails.
   */
  public static void copyAndClose(InputStream is, File targetFile) throws IOException {
    FileOutputStream os = null;

    try {
      os = new FileOutputStream(targetFile);
      copy(is, os);
    } finally {
      closeQuietly(is);
      closeQuietly(os);
    }
  }

  /**
   * Neither stream is closed or flushed here; callers own them.
   */
  private static void copy(InputStream is, OutputStream os) throws IOException {
    byte[] buf = new byte[4096];
    int size = 0;
    // read returns -1 only at end of stream; a read can fill the buffer partly, so only the first
    // size bytes are written.
    while ((size = is.read(buf)) != -1) {
      os.write(buf, 0, size);
    }
  }

  public static void forceDelete(File file) throws IOException {
    if (log.isEnabled()) {
      log.log("Deleting " + file);
    }

    doForceDelete(file);

    if (log.isEnabled()) {
      log.log("Deleted " + file);
    }
  }

  /**
   * Depth-first: children are deleted before their directory, because File.delete fails on a
   * non-empty directory.
   */
  private static void doForceDelete(File file) throws IOException {
    if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
      File[] files = file.listFiles();
      if (files != null) {
        for(int i = 0, arrayLength = a.arrayLength(files); i < arrayLength; i++){
          doForceDelete(g.convertForCast(a.arrayLoad(files, i), File.class));
        }
      }
    }

    // Runs for plain files, links and directories after their contents are gone.
    delete(file);
  }

  private static void delete(final File file) throws IOException {
    // Under a security manager the delete is checked against this class's permissions rather than
    // those of every caller on the stack.
    boolean result = AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
      public Boolean run() {
        return file.delete();
      }
    }).booleanValue();

    // A false result stops the recursive delete at the first entry that could not be removed.
    if (!result) {
      throw (IOException) h.getCurrentVersion(new IOException("Could not delete " + file));
    }
  }

  /**
   * For "dir/x.tar.gz" this gives "gz"; with no dot it gives null, and a trailing dot gives "".
   */
  public static String getExtension(File file) {
    String s = file.getName();
    int index = s.lastIndexOf('.');

    return index == -1 ? null : s.substring(index + 1);
  }

  private static void closeQuietly(InputStream is) {
    if (is != null) {
      try {
        is.close();
      } catch (IOException e) {
      }
    }
  }

  private static void closeQuietly(OutputStream os) {
    if (os != null) {
      try {
        os.close();
      } catch (IOException e) {
      }
    }
  }

  /**
   * Checks whether we can read and write to the dir that directory represents.
   * 
   * @param directory
   * @return whether directory exists and is readable and writeable or created
   */
  public static boolean canWriteToDir(File directory) {
    if (directory == null) {
      return false;
    }

    // mkdirs also creates any missing parent directories.
    if (!directory.exists()) {
      if (!directory.mkdirs()) {
        return false;
      }
    }

    if (!directory.isDirectory() || !directory.canRead() || !directory.canWrite()) {
      return false;
    }

    // Futher check by actually trying to create a file in the directory
    String permissionsFile = String.format("permissions_check_%s_%s", System.currentTimeMillis() % 100000, RANDOM.nextInt(100000));
    // The name combines the last five digits of the clock with a random number below 100000, e.g.
    // "permissions_check_12345_678", so concurrent probes rarely collide.
    File file = new File(directory, permissionsFile);
    try {
      file.createNewFile();
      return file.canRead() && file.canWrite();
    } catch (IOException e) {
      return false;
    } catch (SecurityException e) {
      return false;
    } finally {
      // Runs after the return above too, so the probe file is removed on every path.
      try {
        file.delete();
      } catch (Exception e) {
        // ignore
      }
    }
  }

  /**
   * Makes sure there are no duplicates. Returns list of unique parent dirs where one file is in another's parent dir.
   * 
   * @param folders collection of parent folders
   * @return determined unique parent folders
   */
  public static Collection<File> getUniqueParentDirs(Collection<File> folders) {
    // Returns the caller's own collection, not a copy, when there is nothing to compare.
    if (folders.size() < 2) {
      return folders; // no need for more checks
    }
    List<FileEntry> entries = new ArrayList<FileEntry>(folders.size());
    List<FileEntry> parentFolderEntries = new ArrayList<FileEntry>();
    List<File> res = new ArrayList<File>();
    for (Iterator elementIt = folders.iterator(); elementIt.hasNext();) {
      File dir = g.convertForCast(elementIt.next(), File.class);
      try {
        entries.add(new FileEntry(dir));
      } catch (IOException e) {
        log.error("Unable to resolve file canonical path for " + dir, e); // Shouldn't happen
        // Directories without a canonical path are kept unfiltered and come first in the result.
        res.add(dir); // Directory added to jrebel.classpath should be existing - unless user messed with his filesystem in between
      }
    }
    // Shortest paths first, so every possible parent is seen before its children and only kept
    // entries need checking.
    Collections.sort(entries);

    for (Iterator i = entries.iterator(); i.hasNext();) {
      FileEntry iEntry = g.convertForCast(i.next(), FileEntry.class);

      boolean redundant = false;
      for (Iterator j = parentFolderEntries.iterator(); j.hasNext();) {
        FileEntry uParentEntry = g.convertForCast(j.next(), FileEntry.class);
        // For /a, /a/b and /ab: /a is kept, /a/b is inside it and dropped, /ab is kept. Two
        // entries with the same canonical path count as inside each other, so the duplicate is
        // dropped.
        redundant = iEntry.isIn(uParentEntry);
        if (redundant) {
          break; // continue with outer loop
        }
      }
      if (redundant) {
        continue; // with outer loop
      }
      parentFolderEntries.add(iEntry);
    }
    for (Iterator i = parentFolderEntries.iterator(); i.hasNext();) {
      res.add(g.convertForCast(i.next(), FileEntry.class).dir);
    }
    return res;
  }

  private static class FileEntry implements Comparable<FileEntry> {
    private File dir;

    private String path;

    private FileEntry(File dir) throws IOException {
      this.dir = dir;
      // The canonical form resolves "..", "." and symbolic links, so different spellings of one
      // directory compare equal.
      this.path = dir.getCanonicalPath();
    }

    /**
     * Check whether this fileInstance has its path within the given other file path.
     * 
     * @param other FileEntry to compare to
     * @return true - if this fileInstance has its path within the given other file path.
     */
    private boolean isIn(FileEntry other) {
      // Equal paths count as inside; the separator check stops /ab from matching /a.
      int otherPathLength = other.path.length();
      // Shorter paths are sorted before longer paths during sorting
      if (otherPathLength > this.path.length()) {
        return false;
      }
      // If the beginning of the paths match, then user checks whether next char is
      // path separator to allow you to treat /some/path/file.csv as a dir. We do tree structure based on
      // these entries
      // and this isn't allowed - so we just assume that the next char has to be path separator
      return this.path.startsWith(other.path)
          && (this.path.length() == otherPathLength || this.path.charAt(otherPathLength) == File.separatorChar);
    }

    /**
     * Equality is by canonical path only, matching the tie-break in compareTo.
     */
    public boolean equals(Object other) {
      if (ac.isInstance(FileEntry.class, other)) {
        FileEntry otherFile = g.convertForCast(other, FileEntry.class);
        return this.path.equals(otherFile.path);
      }
      return false;
    }

    // shortest path first
    public int compareTo(FileEntry other) {
      // Lengths are never negative, so the difference cannot overflow; equal lengths fall back to
      // string order, so distinct paths never compare as 0.
      int r = this.path.length() - other.path.length();
      if (r == 0) {
        r = this.path.compareTo(other.path);
      }
      return r;
    }
  }

  public FileUtil(i parent) {
    super(parent);
  }

}
