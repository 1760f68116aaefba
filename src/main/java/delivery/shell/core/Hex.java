/*
 * Writes bytes as hexadecimal text, two lower-case digits per byte, the way the version file and
 * the directory entry write their SHA-256 values, so the two can be compared as strings.
 */
package delivery.shell.core;

/** Lower-case hexadecimal, for digests and fingerprints. */
public final class Hex {

  private static final char[] DIGITS = "0123456789abcdef".toCharArray();

  private Hex() {}

  /** Two lower-case digits per byte, high half first: {0x0f, 0xa0} gives "0fa0". */
  public static String encode(byte[] bytes) {
    char[] out = new char[bytes.length * 2];
    for (int i = 0; i < bytes.length; i++) {
      out[2 * i] = DIGITS[(bytes[i] >> 4) & 0xf];
      out[2 * i + 1] = DIGITS[bytes[i] & 0xf];
    }
    return new String(out);
  }
}
