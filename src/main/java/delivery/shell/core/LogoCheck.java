/*
 * Decides whether a logo file is the one a format-2 entry names: it has to be a PNG (by its
 * eight-byte signature) whose SHA-256 is the entry's logo-sha256. Whatever does not fit, or cannot
 * be checked, is not taken, and the company is shown without a logo. The bytes are not decoded
 * here; a PNG that matches the hash is the directory's, signed through the entry.
 */
package delivery.shell.core;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Whether a logo fits the entry that names it; stateless. */
public final class LogoCheck {

  /** The first eight bytes of every PNG file. */
  private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};

  private LogoCheck() {}

  /** {@code png} itself when it fits what {@code entry} names, else {@code null}. */
  public static byte[] checked(DirectoryEntry entry, byte[] png) {
    // Format 1 names no logo, so no logo fits it.
    if (png == null || entry.format != 2 || entry.logo == null || png.length < PNG.length) {
      return null;
    }
    for (int i = 0; i < PNG.length; i++) {
      if (png[i] != PNG[i]) return null;
    }
    try {
      // Both sides are lower-case hex: the entry's by its syntax, Hex's by construction.
      String sha256 = Hex.encode(MessageDigest.getInstance("SHA-256").digest(png));
      return sha256.equals(entry.logoSha256) ? png : null;
    } catch (NoSuchAlgorithmException cannotCheck) {
      return null;
    }
  }
}
