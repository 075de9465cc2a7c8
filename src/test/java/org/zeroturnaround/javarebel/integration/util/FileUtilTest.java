/*
 * Checks FileUtil against real files in a JUnit TemporaryFolder, which gives each test a fresh
 * root and removes it afterwards. The tests cover byte-exact copying, closing of the source
 * stream, recursive deletion that does not follow links, parsing of extensions, the write check on
 * directories, and reducing a list of directories to the outermost ones.
 */
package org.zeroturnaround.javarebel.integration.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void copyFileCopiesMoreThanOneBuffer() throws IOException {
    // 10000 random bytes are more than one copy buffer, so the copy loop must run more than once;
    // seed 1 gives the same data on every run.
    byte[] data = new byte[10000];
    new Random(1).nextBytes(data);
    File from = tmp.newFile("from");
    Files.write(from.toPath(), data);
    File to = new File(tmp.getRoot(), "to");
    FileUtil.copyFile(from, to);
    assertArrayEquals(data, Files.readAllBytes(to.toPath()));
  }

  @Test
  public void copyAndCloseWritesAndClosesTheStream() throws IOException {
    // A one-element array lets the anonymous subclass record the close call, since it can only
    // capture an effectively final local.
    final boolean[] closed = {false};
    ByteArrayInputStream in = new ByteArrayInputStream("text".getBytes()) {
      public void close() {
        closed[0] = true;
      }
    };
    File to = new File(tmp.getRoot(), "to");
    FileUtil.copyAndClose(in, to);
    assertEquals("text", new String(Files.readAllBytes(to.toPath())));
    assertTrue(closed[0]);
  }

  @Test
  public void forceDeleteRemovesTreeAndFailsOnMissingFile() throws IOException {
    File dir = tmp.newFolder("d");
    new File(dir, "sub").mkdir();
    Files.write(new File(dir, "sub/f").toPath(), new byte[] {1});
    FileUtil.forceDelete(dir);
    assertFalse(dir.exists());
    // Deleting a path that is already gone must throw, with a message that starts "Could not
    // delete ".
    try {
      FileUtil.forceDelete(dir);
      fail();
    } catch (IOException e) {
      assertTrue(e.getMessage().startsWith("Could not delete "));
    }
    // A link to a directory outside the tree is removed, not followed.
    File outside = tmp.newFolder("outside");
    File kept = tmp.newFile("outside/kept");
    File tree = tmp.newFolder("tree");
    Files.createSymbolicLink(new File(tree, "link").toPath(), outside.toPath());
    FileUtil.forceDelete(tree);
    assertFalse(tree.exists());
    assertTrue(kept.exists());
  }

  @Test
  public void getExtension() {
    // Only the text after the last dot counts, so "x.tar.gz" gives "gz".
    assertEquals("gz", FileUtil.getExtension(new File("dir/x.tar.gz")));
    assertNull(FileUtil.getExtension(new File("x")));
    // The dot in the parent "dir.d" does not count, so the result is null; a trailing dot gives ""
    // rather than null.
    assertNull(FileUtil.getExtension(new File("dir.d/x")));
    assertEquals("", FileUtil.getExtension(new File("x.")));
  }

  @Test
  public void canWriteToDirMakesMissingDirAndLeavesNoProbe() throws IOException {
    // Neither p nor q exists yet, so the check has to create both levels.
    File dir = new File(tmp.getRoot(), "p/q");
    assertTrue(FileUtil.canWriteToDir(dir));
    assertTrue(dir.isDirectory());
    // An empty directory shows that any file written to test writing was removed again.
    assertEquals(0, dir.list().length);
    assertFalse(FileUtil.canWriteToDir(null));
    // A plain file is not a directory that can be written to, even though it exists.
    assertFalse(FileUtil.canWriteToDir(tmp.newFile("plain")));
  }

  @Test
  public void getUniqueParentDirsKeepsOutermost() throws IOException {
    File a = tmp.newFolder("a");
    File ab = tmp.newFolder("ab");
    File b = new File(a, "b");
    b.mkdir();
    // a/b/.. names the same directory as a but is a different File path. It is expected first
    // because it comes before a in the input, and b is dropped because it lies inside it. ab
    // stays, so the check goes by path components and not by a shared "a" prefix.
    File aAgain = new File(b, "..");
    // a/b/.. and a are one directory: the first given is kept.
    assertEquals(Arrays.asList(aAgain, ab), FileUtil.getUniqueParentDirs(Arrays.asList(b, ab, aAgain, a)));
    Collection<File> one = Collections.singletonList(a);
    // With a single directory, the very same collection comes back, not a copy.
    assertSame(one, FileUtil.getUniqueParentDirs(one));
  }
}
