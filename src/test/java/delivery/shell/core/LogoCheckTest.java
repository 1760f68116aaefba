/*
 * Tests that LogoCheck.checked returns the very array it was given only when the entry is format
 * 2, the entry's logo-sha256 matches those bytes, and the bytes look like a PNG. In every other
 * case it should return null.
 */
package delivery.shell.core;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import org.junit.Test;

public class LogoCheckTest {

  private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n', 0, 0, 0, 13, 'I', 'H', 'D', 'R'};

  private static DirectoryEntry entry(int format, byte[] logo) throws Exception {
    String text =
        "delivery-shell-entry: " + format + "\ncode: acme\norigin: https://shop.acme.example\n"
            + "name-en: Acme\nname-ar: أكمي\nrole: merchant\nopen: yes\nmin-app: 0.3.0\nicon: none\n";
    // Only format 2 gets the logo lines, with the hex SHA-256 of logo, so a format-1 entry names
    // no logo and logo may be null.
    if (format == 2) {
      text += "logo: acme\nlogo-sha256: " + Hex.encode(MessageDigest.getInstance("SHA-256").digest(logo))
          + "\naccent: #1565c0\non-accent: #ffffff\n";
    }
    return DirectoryEntry.parse(text.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  public void onlyThePngTheEntryNamesIsTaken() throws Exception {
    DirectoryEntry entry = entry(2, PNG);
    assertSame(PNG, LogoCheck.checked(entry, PNG));
    byte[] other = PNG.clone();
    // Changing the last byte keeps the PNG start but breaks the hash.
    other[15] = 'X';
    assertNull(LogoCheck.checked(entry, other));
    assertNull(LogoCheck.checked(entry, null));
    assertNull(LogoCheck.checked(entry, new byte[0]));
    assertNull(LogoCheck.checked(entry(1, null), PNG));
    // The hash alone is not enough: the bytes have to be a PNG.
    byte[] notPng = "GIF89a-not-a-png".getBytes(StandardCharsets.US_ASCII);
    assertNull(LogoCheck.checked(entry(2, notPng), notPng));
    byte[] shortPng = {(byte) 0x89, 'P', 'N', 'G'};
    // Here the hash matches, yet four bytes are too few to pass as a PNG.
    assertNull(LogoCheck.checked(entry(2, shortPng), shortPng));
  }
}
