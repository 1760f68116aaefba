/*
 * Checks how DirectoryUrls joins a base with a code or logo name. Entries and signatures go under
 * /entries for format one and /entries2 for format two, and logos go under /logos as PNG.
 * checkedBase and every builder throw IllegalArgumentException for a base or name that breaks its
 * rule, and refused expects this for each value in turn.
 */
package delivery.shell.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class DirectoryUrlsTest {

  private static final String BASE = "https://directory.shell.example";

  /**
   * Lets checkedBase, or a lambda that fixes all but one argument of a builder, be passed to
   * refused.
   */
  private interface Url {
    String of(String value);
  }

  private static void refused(Url url, String... values) {
    for (String value : values) {
      try {
        url.of(value);
        // The AssertionError from fail is not caught below, so any value that yields a URL fails
        // the test and is named in the message.
        fail(value);
      } catch (IllegalArgumentException expected) {
        // the caller takes it as a failed ask
      }
    }
  }

  @Test
  public void whereTheDirectoryKeepsItsFiles() {
    assertEquals(BASE + "/entries/acme-foods.txt", DirectoryUrls.entryUrl(BASE, "acme-foods"));
    assertEquals(BASE + "/entries/acme-foods.sig", DirectoryUrls.signatureUrl(BASE, "acme-foods"));
    assertEquals(BASE + "/entries2/acme-foods.txt", DirectoryUrls.formatTwoEntryUrl(BASE, "acme-foods"));
    assertEquals(BASE + "/entries2/acme-foods.sig", DirectoryUrls.formatTwoSignatureUrl(BASE, "acme-foods"));
    assertEquals(BASE + "/logos/acme.png", DirectoryUrls.logoUrl(BASE, "acme"));
    // A numeric host with a port is a valid base and comes back unchanged.
    assertEquals("https://127.0.0.1:8443", DirectoryUrls.checkedBase("https://127.0.0.1:8443"));
  }

  @Test
  public void aBadBaseCodeOrLogoIsRefused() {
    // Refused bases: null, empty, http, a trailing slash, a path, a query, an uppercase host, a
    // user part and a port above 65535.
    refused(DirectoryUrls::checkedBase,
        null, "", "http://directory.shell.example", BASE + "/", BASE + "/v1", BASE + "?a",
        "https://Directory.shell.example", "https://u@directory.shell.example", "https://directory.shell.example:99999");
    refused(base -> DirectoryUrls.entryUrl(base, "acme"), "http://directory.shell.example", BASE + "/");
    // Codes follow the entry code rule. Dots, slashes and percent escapes are refused, so no code
    // adds a path step or an extension to the URL.
    refused(code -> DirectoryUrls.entryUrl(BASE, code), null, "a", "Acme", "../acme", "acme/x", "acme.txt", "acme%2f");
    refused(code -> DirectoryUrls.signatureUrl(BASE, code), "../acme");
    refused(code -> DirectoryUrls.formatTwoEntryUrl(BASE, code), "../acme");
    refused(code -> DirectoryUrls.formatTwoSignatureUrl(BASE, code), "../acme");
    refused(logo -> DirectoryUrls.logoUrl(BASE, logo), null, "", "../acme", "a.b", "Acme");
    // The logo builder checks the base too: an http base is refused even with a valid logo name.
    refused(logo -> DirectoryUrls.logoUrl("http://directory.shell.example", logo), "acme");
  }
}
