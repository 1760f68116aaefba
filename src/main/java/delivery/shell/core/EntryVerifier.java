/*
 * The signature side of the directory: parses the keys built into the shell, reads a signature
 * file, and verifies a file's exact bytes against the keys. The same keys sign the directory's
 * entries and the update's version file. A key that does not parse is a GeneralSecurityException,
 * which every caller treats as a file that cannot be believed; a signature file in any other shape
 * than the one below reads as no signature.
 */
package delivery.shell.core;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

/**
 * ECDSA with SHA-256 over the exact bytes of a file.
 *
 * <p>A signature file is the base64 (basic alphabet, with its padding) of the DER signature on
 * one line, optionally ending in one newline, at most {@link #MAX_FILE} bytes.</p>
 */
public final class EntryVerifier {

  /** The longest signature file taken; the client fetches no more. */
  public static final int MAX_FILE = 400;

  private static final String ALGORITHM = "SHA256withECDSA";

  private EntryVerifier() {}

  /**
   * The keys written as comma-separated hex of X.509 EC public keys. Any part that is not hex or
   * not such a key throws, so a broken key list never leaves the shell with fewer keys.
   */
  public static List<PublicKey> parseKeys(String hexList) throws GeneralSecurityException {
    KeyFactory factory = KeyFactory.getInstance("EC");
    List<PublicKey> keys = new ArrayList<>();
    // -1 keeps empty parts, so "a,,b" and a trailing comma fail on the empty part.
    for (String hex : hexList.split(",", -1)) {
      if (hex.isEmpty() || !hex.matches("([0-9a-fA-F]{2})+")) {
        throw new InvalidKeySpecException("a key is not written in hex");
      }
      byte[] der = new byte[hex.length() / 2];
      for (int i = 0; i < der.length; i++) {
        der[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
      }
      keys.add(factory.generatePublic(new X509EncodedKeySpec(der)));
    }
    return Collections.unmodifiableList(keys);
  }

  /** The signature a signature file holds, or {@code null} for a missing file or one of any other shape. */
  public static byte[] signatureOf(byte[] file) {
    if (file == null || file.length == 0 || file.length > MAX_FILE) return null;
    // One newline at the very end is allowed; any other, a second one or a "\r" included, is not
    // in the alphabet and fails below.
    int end = file[file.length - 1] == '\n' ? file.length - 1 : file.length;
    String text = new String(file, 0, end, StandardCharsets.ISO_8859_1);
    try {
      byte[] signature = Base64.getDecoder().decode(text);
      // Encoding again must give the same text, so missing padding or stray bits are refused.
      if (signature.length == 0 || !Base64.getEncoder().encodeToString(signature).equals(text)) {
        return null;
      }
      return signature;
    } catch (IllegalArgumentException notBase64) {
      return null;
    }
  }

  /**
   * Whether any one key signed exactly {@code data}. A signature the provider cannot even read
   * may throw instead of giving false.
   */
  public static boolean verify(byte[] data, byte[] signature, List<PublicKey> keys)
      throws GeneralSecurityException {
    for (PublicKey key : keys) {
      Signature check = Signature.getInstance(ALGORITHM);
      check.initVerify(key);
      check.update(data);
      if (check.verify(signature)) return true;
    }
    return false;
  }
}
