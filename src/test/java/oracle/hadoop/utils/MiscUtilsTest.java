/*
 * Tests the standalone helpers in MiscUtils: XML fragment extraction, quoting, hex conversion,
 * duration formatting, padding, jar manifest lookups, host names, file identity, duplicate
 * counting and object strings. The tests share nothing except a per-test temporary folder.
 * jarManifest uses it for a jar it builds holding only Probe and a manifest with a main attribute
 * and a named section. Loading Probe through a class loader over that jar alone lets the jar
 * lookups resolve to that jar.
 */
package oracle.hadoop.utils;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.hadoop.io.Text;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MiscUtilsTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** A class that the jar test packs into a jar of its own. */
  public static class Probe { }

  @Test
  public void xmlFragment() throws IOException
  {
    // The fragment includes both tags.
    assertEquals("<b>1</b>", MiscUtils.getXMLFragment("<a><b>1</b></a>", "<b>", "</b>"));
    try {
      // A missing end tag throws IOException; empty input throws IllegalArgumentException instead.
      MiscUtils.getXMLFragment("<a><b>1</a>", "<b>", "</b>");
      fail();
    } catch(IOException expected) { }
    try {
      MiscUtils.getXMLFragment("", "<b>", "</b>");
      fail();
    } catch(IllegalArgumentException expected) { }
  }

  @Test
  public void quoting()
  {
    // The apostrophe inside the text survives quoting and unquoting.
    assertEquals("it's", MiscUtils.unquoteSingle(MiscUtils.enquoteSingle("it's")));
    assertEquals("\"x\"", MiscUtils.enquoteDouble("x"));
    assertEquals("x", MiscUtils.unquoteDouble("\"x\""));
    // A string counts as quoted only when it starts and ends with the quote as two separate
    // characters. So "''" unquotes to empty, and a lone quote is returned unchanged.
    assertTrue(MiscUtils.isQuoted("''", '\''));
    assertEquals("", MiscUtils.unquote("''", '\''));
    assertFalse(MiscUtils.isQuoted("'", '\''));
    assertEquals("'", MiscUtils.unquote("'", '\''));
    assertTrue(MiscUtils.isNullOrEmpty(null));
    assertTrue(MiscUtils.isNullOrEmpty(""));
    // Whitespace does not count as empty.
    assertFalse(MiscUtils.isNullOrEmpty(" "));
  }

  @Test
  public void hex() throws Exception
  {
    // An odd-length string gets an implicit leading zero: "ABC" becomes 0A BC.
    assertArrayEquals(new byte[] {0x0A, (byte)0xBC}, MiscUtils.hexStringToByte("ABC"));
    assertArrayEquals(new byte[] {0x0A, (byte)0xFF}, MiscUtils.hexTextToByte(new Text("0aff")));
    // Bytes -1 and 10 become "FF" and "0A", in upper case and with two digits each.
    assertEquals("FF0A", MiscUtils.toUpperHexString(new byte[] {-1, 10}));
    // The hex is of the string's UTF-8 bytes; é encodes as C3 A9.
    assertEquals("C3A9", MiscUtils.toUTF8Hex("\u00e9"));
    try {
      MiscUtils.hexDigitToByte('G');
      fail();
    } catch(NumberFormatException expected) { }
  }

  @Test
  public void formatMilliseconds()
  {
    // 90061001 ms is 86400000 + 3600000 + 60000 + 1000 + 1, which gives one of each unit. Negative
    // input formats as all zeros.
    assertEquals("1D:1h:1m:1s:1ms", MiscUtils.formatMilliseconds(90061001L));
    assertEquals("0D:0h:0m:0s:0ms", MiscUtils.formatMilliseconds(-5L));
  }

  @Test
  public void lpad()
  {
    // Pads on the left up to the width; a longer string is returned unchanged.
    assertEquals("007", MiscUtils.lpad("7", 3, '0'));
    assertEquals("1234", MiscUtils.lpad("1234", 3, '0'));
  }

  @Test
  public void jarManifest() throws Exception
  {
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().putValue("Built-Against", "Hive 9");
    Attributes section = new Attributes();
    section.putValue("Repository-Id", "r1");
    manifest.getEntries().put("probe", section);
    File jar = tmp.newFile("probe.jar");
    // The class's resource path, so it can be copied from the test classpath into the jar.
    String entry = Probe.class.getName().replace('.', '/') + ".class";
    try(JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest);
        InputStream in = getClass().getClassLoader().getResourceAsStream(entry)) {
      out.putNextEntry(new JarEntry(entry));
      out.write(in.readAllBytes());
    }
    // A null parent loader keeps the test classpath out of this loader, so Probe is loaded from
    // the jar.
    try(URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, null)) {
      Class<?> inJar = loader.loadClass(Probe.class.getName());
      assertEquals(jar, MiscUtils.getJarAsFile(inJar));
      // Reads Built-Against from the jar's main attributes. getInfoFromJar gives one value per
      // key, with null for a missing key, and returns null when the section is absent.
      assertEquals("Built-Against: Hive 9", MiscUtils.getBuildInfo(inJar));
      assertArrayEquals(new String[] {"r1", null},
        MiscUtils.getInfoFromJar(inJar, "probe", new String[] {"Repository-Id", "Missing"}));
      assertNull(MiscUtils.getInfoFromJar(inJar, "absent", new String[] {"Repository-Id"}));
    }
    // Probe loaded through the test's own loader finds no manifest here, so the build info reads
    // "not available".
    assertEquals("Built-Against: not available", MiscUtils.getBuildInfo(Probe.class));
    assertNull(MiscUtils.getManifest(Probe.class));
  }

  @Test
  public void simpleHostName() throws Exception
  {
    String name = InetAddress.getLocalHost().getHostName();
    // The simple host name is the local name up to its first dot.
    assertEquals(name.split("\\.")[0], MiscUtils.getSimpleHostName());
  }

  @Test
  public void sameFile() throws IOException
  {
    // "x/../y" and "y" resolve to the same path even though neither file exists.
    assertTrue(MiscUtils.isSameFile(new File("x/../y"), new File("y")));
    assertFalse(MiscUtils.isSameFile(new File("x"), new File("y")));
  }

  @Test
  public void sortedDuplicates()
  {
    int[] a = {3, 1, 1, 2, 3};
    // Sorts the array in place and counts the elements equal to the one before. {3, 1, 1, 2, 3}
    // becomes 1, 1, 2, 3, 3 and gives 2, and {1, 1, 1, 2} also gives 2.
    assertEquals(2, MiscUtils.ensureSortedAndFindDuplicates(a));
    assertArrayEquals(new int[] {1, 1, 2, 3, 3}, a);
    assertEquals(2, MiscUtils.ensureSortedAndFindDuplicates(new int[] {1, 1, 1, 2}));
    assertEquals(0, MiscUtils.ensureSortedAndFindDuplicates(new int[0]));
  }

  @Test
  public void objectToString()
  {
    assertEquals("null", MiscUtils.objectToString(null));
    String s = "text";
    // Formats a non-null object as its class name, "@" and its hashCode in hex, using the object's
    // own hashCode.
    assertEquals("java.lang.String@" + Integer.toHexString(s.hashCode()), MiscUtils.objectToString(s));
  }
}
