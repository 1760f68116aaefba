/*
 * Tests how OriginGate and NoticeLink keep navigation on one company origin. isCompanyPage
 * compares scheme, host (ignoring case) and port, where 443 equals no port. decide loads origin
 * pages in any frame, sends other http or https origins out only on a main-frame tap, and blocks
 * the rest. urlFor takes a rooted path or a full URL on the origin.
 */
package delivery.shell.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import delivery.shell.core.OriginGate.Verdict;
import org.junit.Test;

public class OriginGateTest {

  private static final String ORIGIN = "https://shop.acme.example";

  @Test
  public void companyPageIsExactlyTheOrigin() {
    // Path, query and fragment do not matter; only the origin part counts.
    assertTrue(OriginGate.isCompanyPage(ORIGIN + "/merchant?x=1#y", ORIGIN));
    assertTrue(OriginGate.isCompanyPage("https://SHOP.acme.example:443/", ORIGIN));
    assertFalse(OriginGate.isCompanyPage("http://shop.acme.example/", ORIGIN));
    assertFalse(OriginGate.isCompanyPage("https://shop.acme.example:8443/", ORIGIN));
    // A host that only starts with the origin's host, or the origin inside a query, must fail, so
    // this is no prefix or substring match.
    assertFalse(OriginGate.isCompanyPage("https://shop.acme.example.evil/", ORIGIN));
    assertFalse(OriginGate.isCompanyPage("https://evil.example/?https://shop.acme.example", ORIGIN));
    assertFalse(OriginGate.isCompanyPage("/merchant", ORIGIN));
    assertFalse(OriginGate.isCompanyPage(null, ORIGIN));
    // A non-default port passes when the origin itself names it.
    assertTrue(OriginGate.isCompanyPage("https://shop.acme.example:8443/a",
        "https://shop.acme.example:8443"));
  }

  @Test
  public void decideLoadsTheCompanyHandsTappedLinksOutAndRefusesTheRest() {
    assertEquals(Verdict.LOAD, OriginGate.decide(ORIGIN + "/merchant", ORIGIN, true, false));
    // The third argument is the main-frame flag and the fourth the tap, so a company page loads
    // even in a subframe with no tap.
    assertEquals(Verdict.LOAD, OriginGate.decide(ORIGIN + "/frame", ORIGIN, false, false));
    assertEquals(Verdict.EXTERNAL, OriginGate.decide("https://maps.example/x", ORIGIN, true, true));
    assertEquals(Verdict.EXTERNAL, OriginGate.decide("http://other.example/", ORIGIN, true, true));
    // Without a tap, or outside the main frame, another origin is refused.
    assertEquals(Verdict.BLOCKED, OriginGate.decide("https://maps.example/", ORIGIN, true, false));
    assertEquals(Verdict.BLOCKED, OriginGate.decide("https://maps.example/", ORIGIN, false, true));
    // Other schemes are refused even on a tap.
    assertEquals(Verdict.BLOCKED, OriginGate.decide("tel:+100", ORIGIN, true, true));
    assertEquals(Verdict.BLOCKED, OriginGate.decide("intent://x#Intent;end", ORIGIN, true, true));
    assertEquals(Verdict.BLOCKED, OriginGate.decide("javascript:alert(1)", ORIGIN, true, true));
    assertEquals(Verdict.BLOCKED, OriginGate.decide("not a url", ORIGIN, true, true));
  }

  @Test
  public void noticeLinkOpensOnlyPathsOnTheOrigin() {
    // A rooted path is appended to the origin.
    assertEquals(ORIGIN + "/merchant/orders/7", NoticeLink.urlFor("/merchant/orders/7", ORIGIN));
    assertEquals(ORIGIN + "/a?b=1", NoticeLink.urlFor(ORIGIN + "/a?b=1", ORIGIN));
    String[] refused = {
      null, "", "merchant", "//evil.example/x", "/\\evil.example", "https://evil.example/",
      "http://shop.acme.example/a", "https://shop.acme.example.evil/", "javascript:alert(1)",
      "/a b", " /a", "?x=1"
    };
    // Each link is also the assertion message, so a failure names it; a null origin refuses even a
    // plain path.
    for (String link : refused) assertNull(link, NoticeLink.urlFor(link, ORIGIN));
    assertNull(NoticeLink.urlFor("/a", null));
  }
}
