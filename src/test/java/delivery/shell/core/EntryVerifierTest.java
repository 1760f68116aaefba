/*
 * Checks EntryVerifier. parseKeys reads a comma-separated list of hex-encoded public keys and
 * throws GeneralSecurityException on any bad item. signatureOf pulls the signature bytes out of a
 * signature file, or returns null. verify accepts data when any listed key verifies the signature
 * over those exact bytes. Key pairs come fresh from TestSigning in each test.
 */
package delivery.shell.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import org.junit.Test;

public class EntryVerifierTest {

  private static final byte[] DATA = "delivery-shell-entry: 1\ncode: acme\n".getBytes(StandardCharsets.UTF_8);

  private static List<PublicKey> keys(KeyPair... pairs) throws GeneralSecurityException {
    StringBuilder hex = new StringBuilder();
    // Hex-encodes each public key and joins them with commas, with no separator before the first,
    // giving the list form parseKeys reads.
    for (KeyPair p : pairs) hex.append(hex.length() == 0 ? "" : ",").append(Hex.encode(p.getPublic().getEncoded()));
    return EntryVerifier.parseKeys(hex.toString());
  }

  @Test
  public void aSignatureHoldsOnlyForItsKeyAndItsBytes() throws Exception {
    KeyPair own = TestSigning.pair();
    KeyPair other = TestSigning.pair();
    byte[] signature = EntryVerifier.signatureOf(TestSigning.signatureFile(own, DATA));
    assertTrue(EntryVerifier.verify(DATA, signature, keys(own)));
    // The key order does not matter: one matching key among several is enough.
    assertTrue(EntryVerifier.verify(DATA, signature, keys(other, own)));
    assertFalse(EntryVerifier.verify(DATA, signature, keys(other)));
    byte[] changed = Arrays.copyOf(DATA, DATA.length);
    // Changing a single byte of the signed data makes verification fail under the right key.
    changed[changed.length - 2] = 'b';
    assertFalse(EntryVerifier.verify(changed, signature, keys(own)));
    assertEquals(2, keys(own, other).size());
  }

  @Test
  public void aKeyThatIsNotAKeyThrows() throws Exception {
    String good = Hex.encode(TestSigning.pair().getPublic().getEncoded());
    // An empty list, non-hex text, an odd number of digits, a short fragment, a trailing or
    // doubled comma, and a key missing its first byte all throw instead of returning part of the
    // list.
    for (String list : new String[] {"", "zz", "abc", "3059", good + ",", good + ",,", good.substring(2)}) {
      try {
        EntryVerifier.parseKeys(list);
        fail(list);
      } catch (GeneralSecurityException expected) {
        // nothing from the list is used
      }
    }
  }

  @Test
  public void aSignatureFileHasOneShape() throws Exception {
    byte[] file = TestSigning.signatureFile(TestSigning.pair(), DATA);
    // A signature file is one Base64 line. The test decodes it independently and compares, with
    // and without the trailing newline.
    String line = new String(file, StandardCharsets.US_ASCII).trim();
    byte[] signature = Base64.getDecoder().decode(line);
    assertArrayEquals(signature, EntryVerifier.signatureOf(file));
    assertArrayEquals(signature, EntryVerifier.signatureOf(line.getBytes(StandardCharsets.US_ASCII)));
    char[] tooLong = new char[401];
    Arrays.fill(tooLong, 'A');
    // Returning null here: an empty or blank file, extra or CRLF line endings, a split line, a
    // leading space, short or malformed Base64, and 401 characters. Null input gives null as well.
    for (String bad :
        new String[] {
          "", "\n", line + "\n\n", line + "\r\n", line.substring(0, 20) + "\n" + line.substring(20),
          " " + line, "MEU", "MEU*", "MEV=", new String(tooLong)
        }) {
      assertNull(bad, EntryVerifier.signatureOf(bad.getBytes(StandardCharsets.US_ASCII)));
    }
    assertNull(EntryVerifier.signatureOf(null));
  }
}
