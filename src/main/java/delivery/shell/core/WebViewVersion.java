/*
 * Offers static helpers for the caller to chain. fromUserAgent extracts the Chrome version text,
 * majorOf reads its leading number, and isNewEnough compares that number with a minimum, letting
 * unreadable versions through.
 */
package delivery.shell.core;

/*
 * Reads the Android System WebView's version and decides whether it is new enough.
 * Pure Java, so it runs without a phone.
 */
public final class WebViewVersion {

  private WebViewVersion() {}

  /** The major version, or {@code -1} for anything that is not a version. */
  public static int majorOf(String version) {
    if (version == null) return -1;
    int digits = 0;
    int major = 0;
    for (int i = 0; i < version.length(); i++) {
      char c = version.charAt(i);
      // Reading stops at the first non-digit, so "120.0.6099.43" gives 120 and "abc" gives -1.
      if (c < '0' || c > '9') break;
      // More than five digits is no major version.
      if (digits == 5) return -1;
      major = major * 10 + (c - '0');
      digits++;
    }
    if (digits == 0) return -1;
    return major;
  }

  /**
   * The version after {@code Chrome/} in a {@code user-agent}, or {@code null} when
   * there is none.
   */
  public static String fromUserAgent(String userAgent) {
    if (userAgent == null) return null;
    int at = userAgent.indexOf("Chrome/");
    if (at < 0) return null;
    int start = at + "Chrome/".length();
    int end = start;
    while (end < userAgent.length() && isDigitOrDot(userAgent.charAt(end))) end++;
    // Takes the digits and dots right after the first "Chrome/": "Chrome/120.0.6099.43 Mobile"
    // gives "120.0.6099.43", while "Chrome/" followed by a space gives null.
    return end == start ? null : userAgent.substring(start, end);
  }

  /**
   * Whether a version's major is at least {@code minMajor}. An unrecognisable version
   * passes.
   */
  public static boolean isNewEnough(String version, int minMajor) {
    int major = majorOf(version);
    return major == -1 || major >= minMajor;
  }

  private static boolean isDigitOrDot(char c) {
    return c == '.' || (c >= '0' && c <= '9');
  }
}
