package oracle.hadoop.utils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.CodeSource;
import java.util.Arrays;
import java.util.Formatter;
import java.util.Objects;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.hadoop.io.Text;

/**
 * Miscellaneous static utility methods.
 */
public final class MiscUtils
{
  /**
   * Get a fragment of the xml string defined by the start and end tags.
   *
   * @param xml      the XML string.
   * @param startTag the xml start tag string.
   * @param endTag   the xml end tag string.
   *
   * @return the XML fragment between the startTag and endTag strings
   *
   * @throws IOException if the xml is invalid
   */
  public static String getXMLFragment(String xml, String startTag,
                                      String endTag)
    throws IOException
  {
    int startIdx, endIdx;

    // check parameters
    if(isNullOrEmpty(xml))
      throw new IllegalArgumentException("xml is null or empty");

    if(isNullOrEmpty(startTag) || isNullOrEmpty(endTag))
      throw new IllegalArgumentException("startTag or endTag is null or empty");

    // search for the value of the tag
    startIdx = xml.indexOf(startTag);

    if(startIdx == -1)
      throw new IOException("Unknown xml format: " + startTag + " not found");

    // The end tag is searched only after the start tag, and only the first occurrence of each is
    // used, so nested tags of the same name are not paired. Example: in "<a><b>1</b></a>" with
    // "<b>" and "</b>" the result is "<b>1</b>", tags included.
    endIdx = xml.indexOf(endTag, startIdx + startTag.length());

    if(endIdx == -1)
      throw new IOException("Unknown xml format: " + endTag + " not found");

    return xml.substring(startIdx, endIdx + endTag.length());
  }

  /**
   * Return true if the string starts with and ends with the quote character
   * without escapes.
   *
   * @param value the String to be checked.
   * @param quote the quote character.
   *
   * @return true if the string starts with and ends with the quote character
   * without escapes, else false.
   */
  public static boolean isQuoted(String value, char quote) {
    int len = (value != null) ? value.length() : 0;

    // A lone quote character has length 1 and is not treated as quoted. Two quotes in a row count
    // as a quoted empty string.
    return len > 1 && value.charAt(0) == quote && value.charAt(len - 1) == quote;
  }

  /**
   * Wraps the quote character at the beginning and the end of the value.
   *
   * @param value the String to be quoted.
   * @param quote the quote character.
   *
   * @return the quoted value.
   */
  public static String enquote(String value, char quote) {
    // null stays null.
    return (value != null) ?  quote + value + quote : value;
  }

  /**
   * Unquotes a string if the first and last characters are the quote
   * character.
   *
   * @param value the string to be unquoted.
   * @param quote the quote character.
   *
   * @return the unquoted string.
   */
  public static String unquote(String value, char quote) {
    if (value == null) {
      return value;
    }

    int first = 0;
    int last = value.length() - 1;

    // Requires at least two characters. "''" becomes the empty string, and a single quote
    // character is returned unchanged.
    if(last > first && quote == value.charAt(first) && quote == value.charAt(last)) {
      ++first;
      --last;

      if (last < first)
        value = "";
      else
        value = value.substring(first, last + 1);

    }

    return value;
  }

  /**
   * Remove the single quotes at the beginning and the end of the value.
   *
   * @param value the String to be unquoted.
   *
   * @return the unquoted value.
   */
  public static String unquoteSingle(String value) {
    return unquote(value, '\'');
  }

  /**
   * Wraps single quote at the beginning and the end of the value.
   *
   * @param value the String to be quoted.
   *
   * @return the quoted value.
   */
  public static String enquoteSingle(String value) {
    return enquote(value, '\'');
  }

  /**
   * Remove the double quotes at the beginning and the end of the value.
   *
   * @param value the String to be unquoted.
   *
   * @return the unquoted value.
   */
  public static String unquoteDouble(String value) {
    return unquote(value, '"');
  }

  /**
   * Wraps double quote at the beginning and the end of the value.
   *
   * @param value the String to be quoted.
   *
   * @return the quoted value.
   */
  public static String enquoteDouble(String value) {
    return enquote(value, '"');
  }

  /**
   * Check for null or empty String.
   *
   * @param val String value to check
   */
  public static boolean isNullOrEmpty(String val)
  {
    return val == null || val.isEmpty();
  }

  /**
   * Convert a hexadecimal string to a byte array.
   *
   * @param strInput hexadecimal string
   *
   * @return the byte array of the string
   */
  public static byte[] hexStringToByte(String strInput)
  {
    int stringLen = strInput.length();
    // For odd lengths the first byte takes one digit, as if a leading 0 were present. Example:
    // "ABC" gives 2 bytes, 0x0A and 0xBC. A null input throws NullPointerException.
    int byteNum = (stringLen + 1) / 2;
    byte[] bytes = new byte[byteNum];
    boolean oddLen = (stringLen % 2) == 1;
    int c = 0;
    for (int b = 0; b < byteNum; ++b)
    {
      byte b0 = ((b == 0) && oddLen) ? 0 : hexDigitToByte(strInput.charAt(c++));
      byte b1 = hexDigitToByte(strInput.charAt(c++));
      bytes[b] = (byte)((b0 << 4) | b1);
    }
    return bytes;
  }

  /**
   * Convert a hexadecimal text to a byte array.
   *
   * @param text the Text with the hexadecimal data.
   *
   * @return the byte array of the string
   */
  public static byte[] hexTextToByte(Text text) {
    if (null == text)
      throw new IllegalArgumentException("text is null");

    // getLength counts bytes. Hex digits are one byte each in UTF-8, so byte offsets and character
    // positions coincide for valid input.
    int len = text.getLength();
    int byteNum = (len + 1) / 2;
    byte[] bytes = new byte[byteNum];
    boolean oddLen = (len & 1) == 1;
    int c = 0;

    for (int b = 0; b < byteNum; ++b) {
      byte b0 = ((b == 0) && oddLen) ? 0 : hexDigitToByte(text.charAt(c++));
      byte b1 = hexDigitToByte(text.charAt(c++));
      bytes[b] = (byte)((b0 << 4) | b1);
    }

    return bytes;
  }

  public static byte hexDigitToByte(int c)
  {
    // Accepts upper and lower case; any other character throws NumberFormatException.
    int digit = Character.digit(c, 16);

    if (digit < 0)
      throw new NumberFormatException("Bad hexa digit char: " + c);

    return (byte)digit;
  }

  private final static char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();
  private static final String CHARSET_UTF8 = "UTF-8";

  /**
   * Converts a byte array into a hexadecimal upper case string.
   *
   * @param buf byte array.
   *
   * @return upper case hexadecimal string of the byte array
   */
  public static String toUpperHexString(byte[] buf) {
    StringBuilder sb = new StringBuilder(2 * buf.length);

    for(int i = 0; i < buf.length; ++i) {
      byte b = buf[i];

      // Masking before the shift keeps the sign bit out of the index. Byte -1 (0xFF) gives "FF".
      sb.append(HEX_CHARS[(b & 0xF0) >>> 4]);
      sb.append(HEX_CHARS[b & 0xF]);
    }

    return sb.toString();
  }

  /**
   * Convert a string to a hexadecimal string.
   *
   * @param s string to be converted.
   *
   * @return the hexadecimal string.
   *
   * @throws UnsupportedEncodingException
   */
  public static String toUTF8Hex(String s)
    throws UnsupportedEncodingException
  {
    if(s == null)
      return null;

    // Example: "é" encodes to two UTF-8 bytes and gives "C3A9". null returns null.
    return toUpperHexString(s.getBytes(CHARSET_UTF8));
  }

  public static final String
    VALUE_NOT_FOUND = ": not available",
    BUILD_INFO_PROPERTY = "Built-Against",
    BUILD_INFO_NOT_FOUND = BUILD_INFO_PROPERTY + VALUE_NOT_FOUND,
    REPOSITORY_ID_PROPERTY = "Repository-Id";

  /**
   * Coverts a number of milliseconds in the format:
   *
   * <days>D:<hours>h:<minutes>m:<seconds>s:<milliseconds>ms
   *
   * @param diffMilliseconds the difference in milliseconds
   */
  public static String formatMilliseconds(long diffMilliseconds) {
    // handle negative milliseconds
    if(diffMilliseconds < 0L)
      diffMilliseconds = 0L;

    int minutes = 0;
    int hours = 0;
    int days = 0;
    int seconds = 0;
    // Negative input has already been clamped to 0. Example: 90061001 gives "1D:1h:1m:1s:1ms".
    int milliseconds = (int)(diffMilliseconds % 1000);

    if(diffMilliseconds >= 1000L) {
      // Seconds are held in an int, so the result is exact only up to Integer.MAX_VALUE seconds,
      // about 68 years.
      seconds = (int)(diffMilliseconds / 1000L);

      // parse the number of seconds, minutes, hours and days
      if(seconds >= 60) {
        minutes = seconds / 60;
        seconds = seconds % 60;

        if(minutes >= 60) {
          hours = minutes / 60;
          minutes = minutes % 60;

          if(hours >= 24) {
            days = hours / 24;
            hours = hours % 24;
          }
        }
      }
    }

    // format the number
    StringBuffer sb = new StringBuffer();
    Formatter fmt = new Formatter(sb);

    fmt.format("%dD:%dh:%dm:%ds:%dms", days, hours, minutes, seconds,
               milliseconds);

    return sb.toString();
  }

  /**
   * Pad the left side of the input with the padding char until input.length
   * is equal to or larger than the supplied length.
   *
   * @param input  the String value.
   * @param length the padding length.
   * @param pad    the left most padded char.
   *
   * @return the padded output.
   */
  public static String lpad(String input, int length, char pad) {
    if(input == null)
      return input;

    // Never truncates: an input already at least length long is returned as is. Example: lpad("7",
    // 3, '0') gives "007".
    int padLength = length - input.length();

    if(padLength <= 0)
      return input;

    StringBuilder sb = new StringBuilder(length);

    for(int i=0; i < padLength; ++i)
      sb.append(pad);

    return sb.append(input).toString();
  }

  /**
   * Gets the BUILD_INFO_PROPERTY from the MANIFEST for the jar that contains
   * the supplied class.
   *
   * @param classInJar a class in the jar whose manifest info is returned.
   *
   * @return the manifest info or BUILD_INFO_NOT_FOUND
   */
  public static final String getBuildInfo(Class<?> classInJar) {
    String s = null;
    Attributes
      attributes = getJarManifestAttributes(classInJar, null);

    if(null != attributes)
      s = attributes.getValue(BUILD_INFO_PROPERTY);

    // The result is "Built-Against: <value>", or "Built-Against: not available" when there is no
    // jar, manifest or attribute.
    return null == s ? BUILD_INFO_NOT_FOUND : BUILD_INFO_PROPERTY + ": " + s;
  }

  /**
   * Gets the properties associated with an entry name from the MANIFEST for the jar.
   *
   * @param classInJar a class in the jar, whose manifest the info is returned
   * @param entryName the entry name of the jar for whom the properties are for
   * @param properties an array of name of properties
   *
   * @return array of values for each property
   */
  public static final String[] getInfoFromJar(Class<?> classInJar,
                                              String entryName,
                                              String[] properties) {
    Attributes attributes = getJarManifestAttributes(classInJar, entryName);
    String[] result;
    // Returns null when there is no manifest or the entry has no section. A single missing
    // property gives a null element.
    if (null == attributes) {
      return null;
    }

    result = new String[properties.length];
    for (int i = 0; i < properties.length; ++i) {
      result[i] = attributes.getValue(properties[i]);
    }
    return result;
  }

  /**
   * Get the jar attributes.
   * @param classInJar a class in the jar whose manifest info is returned
   * @param entryName the name of the entry whose attributes is returned
   *
   * @return the attributes for the main section of the manifest if the supplied entryName
   * is null or for the entry if entryName is not null
   */
  public static final Attributes getJarManifestAttributes(Class<?> classInJar,
                                                          String entryName) {
    Manifest manifest = getManifest(classInJar);
    if (null == manifest) {
      return null;
    }
    return null == entryName ? manifest.getMainAttributes() :
                               manifest.getAttributes(entryName);
  }

  /**
   * Gets the java.io.File for the jar that contains the supplied class or null if it
   * is not a jar
   *
   * @param classInJar a class in the jar whose File is returned
   *
   * @return the Jar File object for this class
   */
  public static final File getJarAsFile(Class<?> classInJar) {
    CodeSource cs = classInJar.getProtectionDomain().getCodeSource();
    if (null == cs)
      return null;

    URL url = cs.getLocation();
    // Only code locations ending in "jar" count. Classes loaded from a directory give null, as
    // does a location that is not a valid URI.
    if (url.getFile().endsWith("jar")) {
      try {
        return new File(url.toURI());
      } catch (URISyntaxException ex) {}
    }
    return null;
  }

  /**
   * Gets the java.util.jar.Manifest for the jar that contains
   * the supplied class.
   *
   * @param classInJar a class in the jar whose Manifest is returned
   *
   * @return the Jar Manifest object for this class
   */
  public static final Manifest getManifest(Class<?> classInJar) {
    File jarAsFile = getJarAsFile(classInJar);
    if (jarAsFile != null) {
      // The jar is closed on return, and read errors give null rather than an exception.
      try (JarFile jar = new JarFile(jarAsFile)) {
        return jar.getManifest();
      } catch (IOException ex) {
      }
    }
    return null;
  }

  /**
   * Gets the simple host name for a FQDN of the machine which the JVM is
   * running in
   *
   * @return the simple host name or "" if an exception occurs in
   * InetAddress.getLocalHost()
   */
  public static final String getSimpleHostName() {
    try {
      InetAddress localHost = InetAddress.getLocalHost();
      String hostName = localHost.getHostName();
      String hostIP = localHost.getHostAddress();

      // When no name resolves, getHostName returns the IP itself. Stripping is skipped in that
      // case so an IPv4 address is not cut at its first dot. A name such as node1.domain gives
      // node1.
      if (!hostIP.equals(hostName)) {
        int pos = hostName.indexOf('.'); // strip the domain part
        if (-1 != pos) {
          hostName = hostName.substring(0, pos);
        }
      }
      return hostName;
    }
    catch(UnknownHostException ex) {
      return "";
    }
  }

  /**
   * Compares two file names based on canonical file path
   * @param f1
   * @param f2
   * @return true if the two files have the same canonical path names
   * @throws IOException
   */
  public static boolean isSameFile(File f1, File f2)
    throws IOException
  {
    // Canonical paths resolve "." and "..", so "a/../b" and "b" compare equal.
    return f1.getCanonicalPath().equals(f2.getCanonicalPath());
  }

  /**
   * Sorts the array if it is not already sorted and counts the duplicates.
   *
   * @param a int array
   *
   * @return The number of duplicates in the array, after it is sorted
   */
  public static int ensureSortedAndFindDuplicates(int[] a) {
    int countDuplicates = 0;
    boolean isSorted = true;

    // An empty array returns 0 before a[0] is read.
    if (a.length == 0) {
      return countDuplicates;
    }

    // Try to assume that array is already sorted, so probably only need to count duplicates.
    int lastVal = a[0];
    // The first pass assumes sorted input and stops at the first descent. Its partial duplicate
    // count is then discarded and recounted after sorting.
    for (int i = 1; i < a.length;  ++i) {
      int val = a[i];
      if (lastVal == val) {
        ++countDuplicates;
      }
      if (lastVal > val) {
        isSorted = false;
        break;
      }
      lastVal = val;
    }

    // if not sorted, sort the array and recount the duplicates
    if (!isSorted) {
      // Sorts the caller's array in place.
      Arrays.sort(a);

      countDuplicates = 0;
      lastVal = a[0];
      for (int i = 1; i < a.length; ++i) {
        int val = a[i];
        // Each element equal to its predecessor counts once, so {1,1,1,2} gives 2.
        if (lastVal == val) {
          ++countDuplicates;
        }
        lastVal = val;
      }
    }

    return countDuplicates;
  }

  public static String objectToString(Object o) {
    if (null == o) {
      return "null";
    }
    // Builds the default Object.toString form (class name, '@', hex hash code) without calling any
    // toString override. null gives "null".
    return o.getClass().getName() + "@" + Integer.toHexString(Objects.hashCode(o));
  }
}
