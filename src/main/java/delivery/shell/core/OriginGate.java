/*
 * Decides what the company's window does with an address. A company page is any address on exactly
 * the entry's origin: the same scheme, host and port, a default port written out or not. decide
 * lets those load, hands other web links a person tapped to the phone, and refuses everything
 * else. An address that does not parse as a URI is never a company page. The class holds no state.
 */
package delivery.shell.core;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/** The wall around the company's window: its own origin loads, nothing else does. */
public final class OriginGate {

  /** What becomes of an address the window is asked to open. */
  public enum Verdict {
    /** The company's own page: it loads in the window. */
    LOAD,
    /** A web link the person tapped: the phone opens it, outside the window. */
    EXTERNAL,
    /** Neither: nothing opens it. */
    BLOCKED
  }

  private OriginGate() {}

  /**
   * Whether {@code url} lies on {@code origin}: "https://shop.example/merchant?x" and
   * "https://shop.example:443/" are on "https://shop.example"; "http://shop.example/",
   * "https://shop.example:8443/" and "https://shop.example.evil/" are not. Null is never.
   */
  public static boolean isCompanyPage(String url, String origin) {
    URI page = parse(url);
    URI own = parse(origin);
    if (page == null || own == null || page.getHost() == null || own.getHost() == null) {
      return false;
    }
    // Schemes and hosts are compared without case, as browsers do.
    return page.getScheme().equalsIgnoreCase(own.getScheme())
        && page.getHost().equalsIgnoreCase(own.getHost())
        && port(page) == port(own);
  }

  /**
   * The company's pages load, in any frame. Another http or https address goes out to the phone
   * only on a person's tap ({@code gesture}) in the main frame; a redirect, a script's own
   * navigation or a frame's never does. Every other address, other schemes included, is refused.
   */
  public static Verdict decide(String url, String origin, boolean mainFrame, boolean gesture) {
    if (isCompanyPage(url, origin)) return Verdict.LOAD;
    URI page = parse(url);
    if (mainFrame && gesture && page != null && page.getHost() != null && web(page)) {
      return Verdict.EXTERNAL;
    }
    return Verdict.BLOCKED;
  }

  private static boolean web(URI uri) {
    String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
    return scheme.equals("https") || scheme.equals("http");
  }

  /** The port in use: one written out, else the scheme's default, else -1. */
  private static int port(URI uri) {
    if (uri.getPort() != -1) return uri.getPort();
    String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
    if (scheme.equals("https")) return 443;
    if (scheme.equals("http")) return 80;
    return -1;
  }

  /** The absolute URI, or null for null, a relative address or one that does not parse. */
  private static URI parse(String address) {
    if (address == null) return null;
    try {
      URI uri = new URI(address);
      return uri.getScheme() == null ? null : uri;
    } catch (URISyntaxException unreadable) {
      return null;
    }
  }
}
