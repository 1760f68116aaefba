/*
 * Pins the strict parser for directory entries: UTF-8 text of "key: value" lines in a fixed order,
 * whose first line names format 1 or 2 and, with it, the set of keys. Valid entries are checked
 * field by field. Invalid ones go through refused, which passes only when parse throws
 * EntryFormatException. set changes one key's value in place, so each bad case breaks a single
 * rule of an otherwise valid entry.
 */
package delivery.shell.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import org.junit.Test;

public class DirectoryEntryTest {

  /**
   * A valid format-one entry. The colon inside "Acme: Foods" shows that a value may itself contain
   * ": " after the key's separator.
   */
  private static final String ONE =
      "delivery-shell-entry: 1\ncode: acme-foods\norigin: https://shop.acme.example\n"
          + "name-en: Acme: Foods\nname-ar: أكمي للأغذية\nrole: merchant\nopen: yes\n"
          + "min-app: 0.3.0\nicon: none\n";
  private static final String SHA = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
  /**
   * TWO appends the four format-two keys after format one's keys. SHA is 64 lowercase hex digits.
   */
  private static final String TWO =
      ONE.replace("entry: 1", "entry: 2")
          + "logo: acme\nlogo-sha256: " + SHA + "\naccent: #1565c0\non-accent: #ffffff\n";

  private static DirectoryEntry parse(String text) throws EntryFormatException {
    return DirectoryEntry.parse(text.getBytes(StandardCharsets.UTF_8));
  }

  /** The text with the value of {@code key} replaced. */
  private static String set(String text, String key, String value) {
    // (?m) makes ^ and $ match at each line, so only the first line starting with the key is
    // rewritten. quoteReplacement keeps any $ or \ in the value literal. If the key is absent, the
    // text comes back unchanged.
    return text.replaceFirst("(?m)^" + key + ": .*$", Matcher.quoteReplacement(key + ": " + value));
  }

  /**
   * fail throws an AssertionError, which this catch does not take, so an entry that parses makes
   * the test fail and shows its text.
   */
  private static void refused(byte[] bytes) {
    try {
      DirectoryEntry.parse(bytes);
      fail("parsed: " + new String(bytes, StandardCharsets.UTF_8));
    } catch (EntryFormatException expected) {
      // the rule named itself
    }
  }

  private static void refused(String text) {
    refused(text.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  public void formatOneCarriesWhatItSays() throws Exception {
    DirectoryEntry e = parse(ONE);
    assertEquals(1, e.format);
    assertEquals("acme-foods", e.code);
    assertEquals("https://shop.acme.example", e.origin);
    // host() drops the scheme. The port case below shows it drops the port as well.
    assertEquals("shop.acme.example", e.host());
    assertEquals("Acme: Foods", e.nameEn);
    assertEquals("أكمي للأغذية", e.nameAr);
    assertEquals("merchant", e.role);
    assertTrue(e.isOpen());
    assertEquals(Version.parse("0.3.0"), e.minApp);
    assertNull(e.icon);
    assertNull(e.logo);
    assertNull(e.logoSha256);
    // Format one has no colours, so both read as 0. That differs from black, which parses to
    // 0xFF000000 further down.
    assertEquals(0, e.accent);
    assertEquals(0, e.onAccent);

    e = parse(set(set(set(ONE, "origin", "https://a.example:8443"), "open", "no"), "icon", "hud-1"));
    assertEquals("a.example", e.host());
    assertFalse(e.isOpen());
    assertEquals("hud-1", e.icon);
    assertEquals("courier", parse(set(ONE, "role", "courier")).role);
  }

  @Test
  public void formatTwoAddsTheLogoAndColours() throws Exception {
    DirectoryEntry e = parse(TWO);
    assertEquals(2, e.format);
    assertEquals("acme", e.logo);
    assertEquals(SHA, e.logoSha256);
    assertEquals(0xFF1565C0, e.accent);
    assertEquals(0xFFFFFFFF, e.onAccent);
    // #000000 comes back with full alpha, 0xFF000000, so an explicit black can be told apart from
    // an unset 0.
    assertEquals(0xFF000000, parse(set(TWO, "accent", "#000000")).accent);
    // The first line decides the keys: each format refuses the other's.
    refused(ONE.replace("entry: 1", "entry: 2"));
    refused(TWO.replace("entry: 2", "entry: 1"));
  }

  @Test
  public void theSyntaxIsStrict() {
    // Each case breaks one rule: empty input, a name of 4096 characters, and invalid UTF-8.
    refused(new byte[0]);
    StringBuilder big = new StringBuilder();
    while (big.length() < 4096) big.append('x');
    refused(set(ONE, "name-en", big.toString()));
    byte[] notUtf8 = ONE.getBytes(StandardCharsets.UTF_8);
    // The second-last byte is the final 'e' of "none". A lone 0xC3 lead byte followed by '\n' is
    // not valid UTF-8.
    notUtf8[notUtf8.length - 2] = (byte) 0xC3;
    refused(notUtf8);
    // Also refused: a byte-order mark, a missing final newline, CRLF endings, a tab, a trailing
    // blank line and a blank line between keys.
    refused("\uFEFF" + ONE);
    refused(ONE.substring(0, ONE.length() - 1));
    refused(ONE.replace("\n", "\r\n"));
    refused(set(ONE, "name-en", "Acme\tFoods"));
    refused(ONE + "\n");
    refused(ONE.replace("\nrole", "\n\nrole"));
    // Refused next: an unknown format number, a wrong first key, an unknown key, a repeated key,
    // keys out of order, a missing key, a trailing space, no space after the colon and an empty
    // value.
    refused(ONE.replace("entry: 1", "entry: 3"));
    refused(ONE.replace("delivery-shell-entry", "delivery-shell-version"));
    refused(ONE + "extra: 1\n");
    refused(ONE + "icon: none\n");
    refused(ONE.replace("name-en: Acme: Foods\nname-ar: أكمي للأغذية", "name-ar: أكمي للأغذية\nname-en: Acme"));
    refused(ONE.replace("icon: none\n", ""));
    refused(set(ONE, "name-en", "Acme "));
    refused(ONE.replace("open: yes", "open:yes"));
    refused(ONE.replace("open: yes", "open: "));
  }

  @Test
  public void eachValueHasItsRule() {
    // Codes refused here: uppercase, a hyphen at either end, a single character, a dot and a
    // slash.
    for (String code : new String[] {"Acme", "-acme", "acme-", "a", "acme.foods", "acme/foods"}) {
      refused(set(ONE, "code", code));
    }
    // An origin must be https with a lowercase host and nothing after it: no slash, path, query,
    // fragment or user part. The host may have no empty or hyphen-led label, and any port must lie
    // in 1 to 65535 with no leading zero.
    for (String origin :
        new String[] {
          "http://shop.acme.example", "https://Shop.acme.example", "https://shop.acme.example/",
          "https://shop.acme.example/merchant", "https://shop.acme.example?a", "https://shop.acme.example#a",
          "https://u@shop.acme.example", "https://shop..example", "https://-shop.example",
          "https://shop.example:0", "https://shop.example:65536", "https://shop.example:0443", "shop.example"
        }) {
      refused(set(ONE, "origin", origin));
    }
    refused(set(ONE, "role", "Merchant"));
    refused(set(ONE, "open", "true"));
    refused(set(ONE, "min-app", "0.3"));
    refused(set(ONE, "icon", "Hud"));
    // This icon name is 33 characters.
    refused(set(ONE, "icon", "abcdefghijklmnopqrstuvwxyz0123456"));
    refused(set(TWO, "logo", "../acme"));
    // The hash must be exactly 64 lowercase hex digits. Colours must be lowercase "#" plus six hex
    // digits, so uppercase, short or unprefixed forms fail.
    refused(set(TWO, "logo-sha256", SHA.toUpperCase()));
    refused(set(TWO, "logo-sha256", SHA.substring(1)));
    refused(set(TWO, "accent", "#1565C0"));
    refused(set(TWO, "on-accent", "#fff"));
    refused(set(TWO, "on-accent", "ffffff"));
  }

  @Test
  public void theCodeRule() {
    // Accepted codes are 2 to 32 characters of lowercase letters, digits and inner hyphens, and a
    // code may start with a digit. 32 characters pass, 33 fail, and null returns false rather than
    // throwing.
    for (String code : new String[] {"ab", "a1", "acme-foods", "0-9", "abcdefghijklmnopqrstuvwxyz012345"}) {
      assertTrue(code, DirectoryEntry.isCode(code));
    }
    for (String code :
        new String[] {null, "", "a", "-ab", "ab-", "Ab", "a b", "a_b", "a.b", "abcdefghijklmnopqrstuvwxyz0123456"}) {
      assertFalse(code, DirectoryEntry.isCode(code));
    }
  }
}
