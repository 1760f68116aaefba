/*
 * Turns the link a notice carries into the address the company's window opens. Only pages on the
 * company's own origin are opened: a path such as "/merchant/orders/7" is put on the origin, and a
 * full address is taken as it is when it lies on that origin (OriginGate.isCompanyPage). Anything
 * else gives null, and the window opens its start page instead. The class holds no state.
 */
package delivery.shell.core;

/** Where a tapped notice leads, on the company's origin only. */
public final class NoticeLink {

  private NoticeLink() {}

  /**
   * The address on {@code origin} that {@code link} names, or null. Refused: null, a link with a
   * backslash (browsers read it as a slash, so "/\evil" would leave the origin), a
   * scheme-relative "//host", a full address on another origin, and any other scheme such as
   * javascript:.
   */
  public static String urlFor(String link, String origin) {
    if (link == null || origin == null || link.indexOf('\\') >= 0) return null;
    // A single leading slash is a path; two name another host.
    String address = link.startsWith("/") && !link.startsWith("//") ? origin + link : link;
    // The path must still read as an address on the origin, so "/a b" or "/%zz" give null.
    return OriginGate.isCompanyPage(address, origin) ? address : null;
  }
}
