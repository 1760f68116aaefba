/*
 * Checks EntryCheck.check, which compares a parsed entry with the code and role the app expects
 * and with the app's own version. It returns null when the entry may be used, and otherwise one
 * Refusal. The entries come from a single format-one template and differ only in role, open and
 * min-app.
 */
package delivery.shell.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class EntryCheckTest {

  /**
   * With the app at 0.3.5, a min-app of 0.3.0 or 0.3.5 passes, while 0.3.6 and 1.0.0 are refused
   * as APP_TOO_OLD.
   */
  private static final Version APP = Version.parse("0.3.5");

  private static DirectoryEntry entry(String role, String open, String minApp) throws EntryFormatException {
    String text =
        "delivery-shell-entry: 1\ncode: acme\norigin: https://shop.acme.example\nname-en: Acme\n"
            + "name-ar: أكمي\nrole: " + role + "\nopen: " + open + "\nmin-app: " + minApp + "\nicon: none\n";
    return DirectoryEntry.parse(text.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  public void eachRefusalInItsOrder() throws Exception {
    assertNull(EntryCheck.check(entry("merchant", "yes", "0.3.0"), "acme", "merchant", APP));
    // min-app equal to the app version passes, so it is an inclusive lower bound.
    assertNull(EntryCheck.check(entry("merchant", "yes", "0.3.5"), "acme", "merchant", APP));
    assertNull(EntryCheck.check(entry("courier", "yes", "0.3.5"), "acme", "courier", APP));
    assertEquals(
        EntryCheck.Refusal.OTHER_CODE, EntryCheck.check(entry("merchant", "yes", "0.3.0"), "acme-2", "merchant", APP));
    assertEquals(
        EntryCheck.Refusal.WRONG_ROLE, EntryCheck.check(entry("courier", "yes", "0.3.0"), "acme", "merchant", APP));
    assertEquals(
        EntryCheck.Refusal.CLOSED, EntryCheck.check(entry("merchant", "no", "0.3.0"), "acme", "merchant", APP));
    assertEquals(
        EntryCheck.Refusal.APP_TOO_OLD, EntryCheck.check(entry("merchant", "yes", "0.3.6"), "acme", "merchant", APP));
    assertEquals(
        EntryCheck.Refusal.APP_TOO_OLD, EntryCheck.check(entry("merchant", "yes", "1.0.0"), "acme", "merchant", APP));
    // The first check to fail is the answer: code, role, door, version.
    assertEquals(
        EntryCheck.Refusal.OTHER_CODE, EntryCheck.check(entry("courier", "no", "9.0.0"), "acme-2", "merchant", APP));
    // Each later case makes the earlier checks pass, so the next one in line is reported even
    // though the version would fail as well.
    assertEquals(
        EntryCheck.Refusal.WRONG_ROLE, EntryCheck.check(entry("courier", "no", "9.0.0"), "acme", "merchant", APP));
    assertEquals(
        EntryCheck.Refusal.CLOSED, EntryCheck.check(entry("merchant", "no", "9.0.0"), "acme", "merchant", APP));
  }
}
