/*
 * Decodes and validates a directory entry in a single pass of parse, in the manner of VersionFile.
 * It checks, in order, the byte length, strict UTF-8, the byte-order mark and final newline,
 * control characters, the first line (which names the format), each key line, the key order, and
 * then each value's format. Any violation throws EntryFormatException with a message naming the
 * rule. Parsing says nothing about who wrote the entry: callers verify the signature over the exact
 * bytes first, and EntryCheck runs the offline checks after.
 */
package delivery.shell.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * What the directory says about one company code.
 *
 * <p>Fixed syntax: the first line {@code delivery-shell-entry: 1} or {@code delivery-shell-entry: 2},
 * then the keys of that format in their fixed order, each {@code key: value}, value without
 * surrounding whitespace, UTF-8 without byte-order mark, no control characters, a newline at the
 * end of the last line, at most {@link #MAX_BYTES} bytes. Format 2 adds the logo and the two
 * colours after {@code icon}. Unknown keys, missing keys and a duplicate key are rejected rather
 * than skipped.</p>
 */
public final class DirectoryEntry {

  /** The first line without its format number. */
  static final String FIRST_LINE = "delivery-shell-entry: ";

  /** The most an entry may occupy; the client fetches and the store reads no more. */
  public static final int MAX_BYTES = 4096;

  /** The keys of format 1, in the order they have to stand in. */
  static final List<String> KEYS_ONE =
      Collections.unmodifiableList(
          Arrays.asList(
              "code", "origin", "name-en", "name-ar", "role", "open", "min-app", "icon"));

  /** The keys of format 2: those of format 1, then the logo and the colours. */
  static final List<String> KEYS_TWO;

  static {
    List<String> two = new ArrayList<>(KEYS_ONE);
    two.addAll(Arrays.asList("logo", "logo-sha256", "accent", "on-accent"));
    KEYS_TWO = Collections.unmodifiableList(two);
  }

  /** The roles an entry may be for: the shell's two apps. */
  static final List<String> ROLES =
      Collections.unmodifiableList(Arrays.asList("merchant", "courier"));

  /** The company code the entry is filed under (see {@link #isCode}). */
  public final String code;
  /** The company's https origin, {@code https://host[:port]}; its page is origin + "/merchant". */
  public final String origin;
  public final String nameEn;
  public final String nameAr;
  /** merchant or courier. */
  public final String role;
  /** The least app version that may run the company. */
  public final Version minApp;
  /** The launcher icon the company asks for, or {@code null} for none. */
  public final String icon;
  /** 1 or 2. */
  public final int format;
  /** The logo's name in the directory; {@code null} in format 1. */
  public final String logo;
  /** The lower-case hex SHA-256 of the logo png; {@code null} in format 1. */
  public final String logoSha256;
  /** The company's colour as opaque ARGB; 0 in format 1. */
  public final int accent;
  /** The colour written on the accent, as opaque ARGB; 0 in format 1. */
  public final int onAccent;

  private final boolean open;

  private DirectoryEntry(Map<String, String> fields, int format, Version minApp) {
    this.code = fields.get("code");
    this.origin = fields.get("origin");
    this.nameEn = fields.get("name-en");
    this.nameAr = fields.get("name-ar");
    this.role = fields.get("role");
    this.open = "yes".equals(fields.get("open"));
    this.minApp = minApp;
    this.icon = "none".equals(fields.get("icon")) ? null : fields.get("icon");
    this.format = format;
    this.logo = fields.get("logo");
    this.logoSha256 = fields.get("logo-sha256");
    this.accent = format == 2 ? colour(fields.get("accent")) : 0;
    this.onAccent = format == 2 ? colour(fields.get("on-accent")) : 0;
  }

  /** Whether the company's door is open ({@code open: yes}). */
  public boolean isOpen() {
    return open;
  }

  /** The origin's host, without the scheme and without a port. */
  public String host() {
    String host = origin.substring("https://".length());
    int colon = host.indexOf(':');
    return colon < 0 ? host : host.substring(0, colon);
  }

  /**
   * A company code: 2 to 32 characters of a-z, 0-9 and '-', starting and ending with a letter or
   * digit. Upper case is not a code; the code screen lower-cases what is typed before asking.
   */
  public static boolean isCode(String text) {
    // No dot and no slash can pass, so a code never leaves its path segment in DirectoryUrls.
    return text != null && text.matches("[a-z0-9][a-z0-9-]{0,30}[a-z0-9]");
  }

  /** A name for an icon or a logo: 1 to 32 characters of a-z, 0-9 and '-'. */
  static boolean isName(String text) {
    return text != null && text.matches("[a-z0-9-]{1,32}");
  }

  /**
   * An https origin: {@code https://} and a lower-case host of dot-separated labels, optionally
   * {@code :port} from 1 to 65535 without a leading zero; no path, query, fragment or slash.
   */
  static boolean isOrigin(String text) {
    if (text == null
        || !text.matches(
            "https://[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?)*"
                + "(:[1-9][0-9]{0,4})?")) {
      return false;
    }
    // The pattern allows up to 99999; the last colon can only be the port's, since the scheme's
    // colon is followed by "//".
    int colon = text.lastIndexOf(':');
    return colon == "https".length() || Integer.parseInt(text.substring(colon + 1)) <= 65535;
  }

  /** Decodes one entry, or says which rule the syntax overstepped. */
  public static DirectoryEntry parse(byte[] bytes) throws EntryFormatException {
    String[] lines = VersionFile.lines(bytes, MAX_BYTES, "the entry");
    int format;
    if ((FIRST_LINE + "1").equals(lines[0])) {
      format = 1;
    } else if ((FIRST_LINE + "2").equals(lines[0])) {
      format = 2;
    } else {
      throw new EntryFormatException("the first line is not «" + FIRST_LINE + "1» or «" + FIRST_LINE + "2»");
    }
    // The first line decides the keys: a format-1 entry with a logo has an unknown key.
    List<String> keys = format == 1 ? KEYS_ONE : KEYS_TWO;
    Map<String, String> fields = VersionFile.fields(lines, keys, "the entry");
    if (!isCode(fields.get("code"))) {
      throw new EntryFormatException("«code» is not a company code");
    }
    if (!isOrigin(fields.get("origin"))) {
      throw new EntryFormatException("«origin» is not https://host[:port] with a lower-case host and nothing after");
    }
    if (!ROLES.contains(fields.get("role"))) {
      throw new EntryFormatException("«role» is neither merchant nor courier");
    }
    if (!fields.get("open").matches("yes|no")) {
      throw new EntryFormatException("«open» is neither yes nor no");
    }
    Version minApp = Version.parse(fields.get("min-app"));
    if (minApp == null) {
      throw new EntryFormatException("«min-app» is not a version written X.Y.Z");
    }
    // "none" passes the name rule and stands for no icon.
    if (!isName(fields.get("icon"))) {
      throw new EntryFormatException("«icon» is neither none nor a lower-case name of at most 32 characters");
    }
    if (format == 2) {
      if (!isName(fields.get("logo"))) {
        throw new EntryFormatException("«logo» is not a lower-case name of at most 32 characters");
      }
      if (!fields.get("logo-sha256").matches("[0-9a-f]{64}")) {
        throw new EntryFormatException("«logo-sha256» is not 64 lower-case hexadecimal digits");
      }
      for (String key : new String[] {"accent", "on-accent"}) {
        if (!fields.get(key).matches("#[0-9a-f]{6}")) {
          throw new EntryFormatException("«" + key + "» is not a colour written #rrggbb in lower case");
        }
      }
    }
    return new DirectoryEntry(fields, format, minApp);
  }

  /** {@code #rrggbb}, already checked, as an opaque ARGB colour. */
  private static int colour(String value) {
    return 0xFF000000 | Integer.parseInt(value.substring(1), 16);
  }
}
