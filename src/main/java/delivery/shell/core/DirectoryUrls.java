/*
 * Where the directory keeps its files under its base address: the entries and their signature
 * files of both formats, the logos, and (through checkedBase) the update folder. Every address is
 * built only from a base that is a bare https origin and from a code or logo name whose characters
 * cannot leave their path segment; anything else throws IllegalArgumentException, which callers
 * catch as a failed ask.
 */
package delivery.shell.core;

/** The directory's address layout; stateless. */
public final class DirectoryUrls {

  private DirectoryUrls() {}

  /** {@code base} itself when it is https://host[:port] with no path and no trailing slash. */
  public static String checkedBase(String base) {
    if (!DirectoryEntry.isOrigin(base)) {
      throw new IllegalArgumentException("the directory's base is not a bare https origin");
    }
    return base;
  }

  /** base/entries/code.txt: the format-1 entry. */
  public static String entryUrl(String base, String code) {
    return checkedBase(base) + "/entries/" + checkedCode(code) + ".txt";
  }

  /** base/entries/code.sig: the format-1 entry's signature file. */
  public static String signatureUrl(String base, String code) {
    return checkedBase(base) + "/entries/" + checkedCode(code) + ".sig";
  }

  /** base/entries2/code.txt: the format-2 entry. */
  public static String formatTwoEntryUrl(String base, String code) {
    return checkedBase(base) + "/entries2/" + checkedCode(code) + ".txt";
  }

  /** base/entries2/code.sig: the format-2 entry's signature file. */
  public static String formatTwoSignatureUrl(String base, String code) {
    return checkedBase(base) + "/entries2/" + checkedCode(code) + ".sig";
  }

  /** base/logos/logo.png: the logo a format-2 entry names. */
  public static String logoUrl(String base, String logo) {
    if (!DirectoryEntry.isName(logo)) {
      throw new IllegalArgumentException("not a logo's name");
    }
    return checkedBase(base) + "/logos/" + logo + ".png";
  }

  private static String checkedCode(String code) {
    if (!DirectoryEntry.isCode(code)) {
      throw new IllegalArgumentException("not a company code");
    }
    return code;
  }
}
