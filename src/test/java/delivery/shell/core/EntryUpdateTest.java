/*
 * Checks EntryUpdate.decide, which compares the held entry with a freshly fetched one. It answers
 * SAME, TAKE, OTHER_CODE or OTHER_ORIGIN. Each case is parsed from HELD with one replacement, so
 * exactly one field differs.
 */
package delivery.shell.core;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class EntryUpdateTest {

  private static final String HELD =
      "delivery-shell-entry: 1\ncode: acme\norigin: https://shop.acme.example\nname-en: Acme\n"
          + "name-ar: أكمي\nrole: merchant\nopen: yes\nmin-app: 0.3.0\nicon: none\n";

  private static DirectoryEntry entry(String text) throws EntryFormatException {
    return DirectoryEntry.parse(text.getBytes(StandardCharsets.UTF_8));
  }

  private static EntryUpdate.Verdict decide(String fresh) throws EntryFormatException {
    return EntryUpdate.decide(entry(HELD), entry(fresh));
  }

  @Test
  public void theVerdicts() throws Exception {
    // An identical entry gives SAME, so there is nothing to store.
    assertEquals(EntryUpdate.Verdict.SAME, decide(HELD));
    // Any change to what the company is, closing included, is taken.
    for (String[] change :
        new String[][] {
          {"open: yes", "open: no"}, {"name-en: Acme", "name-en: Acme Foods"}, {"name-ar: أكمي", "name-ar: أكمي!"},
          {"role: merchant", "role: courier"}, {"min-app: 0.3.0", "min-app: 0.4.0"}, {"icon: none", "icon: acme"}
        }) {
      // change[1] is the assertion message, so a failure names the field whose change was not
      // taken.
      assertEquals(change[1], EntryUpdate.Verdict.TAKE, decide(HELD.replace(change[0], change[1])));
    }
    // A format-two copy of HELD. Moving between formats in either direction, or changing an accent
    // or the logo hash, is a change that is taken.
    String two =
        HELD.replace("entry: 1", "entry: 2")
            + "logo: acme\nlogo-sha256: " + "ab".repeat(32) + "\naccent: #1565c0\non-accent: #ffffff\n";
    assertEquals(EntryUpdate.Verdict.TAKE, decide(two));
    assertEquals(EntryUpdate.Verdict.SAME, EntryUpdate.decide(entry(two), entry(two)));
    assertEquals(EntryUpdate.Verdict.TAKE, EntryUpdate.decide(entry(two), entry(two.replace("#1565c0", "#1565c1"))));
    // Replacing "ab" with "cd" changes every pair of the 64-digit hash, so the logo hash differs.
    assertEquals(EntryUpdate.Verdict.TAKE, EntryUpdate.decide(entry(two), entry(two.replace("ab", "cd"))));
    assertEquals(EntryUpdate.Verdict.TAKE, EntryUpdate.decide(entry(two), entry(HELD)));
    // Another company, or the company moved, never replaces the held one.
    assertEquals(EntryUpdate.Verdict.OTHER_CODE, decide(HELD.replace("code: acme", "code: acme-2")));
    // Both a different host and an added port count as another origin.
    assertEquals(EntryUpdate.Verdict.OTHER_ORIGIN, decide(HELD.replace("shop.acme.example", "acme.example")));
    assertEquals(EntryUpdate.Verdict.OTHER_ORIGIN, decide(HELD.replace("acme.example", "acme.example:8443")));
    // When code and origin both differ the answer is OTHER_CODE, so the code is compared before
    // the origin.
    assertEquals(
        EntryUpdate.Verdict.OTHER_CODE,
        decide(HELD.replace("code: acme", "code: acme-2").replace("shop.acme.example", "acme.example")));
  }
}
