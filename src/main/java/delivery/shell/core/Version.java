/*
 * Parses and compares the X.Y.Z versions used by the version file. Instances come only from parse,
 * which returns null rather than throwing. Equality, hashing and ordering all work on the three
 * components.
 */
package delivery.shell.core;

/**
 * A release version written X.Y.Z, each component from 0 to 9999. Not a semantic version:
 * a pre-release tag or a build number is not accepted. Comparison runs component by
 * component.
 */
public final class Version implements Comparable<Version> {

  private final int major;
  private final int minor;
  private final int patch;

  private Version(int major, int minor, int patch) {
    this.major = major;
    this.minor = minor;
    this.patch = patch;
  }

  /** {@code null} for anything that is not three dot-separated whole numbers in range. */
  public static Version parse(String text) {
    if (text == null) return null;
    // The -1 limit keeps trailing empty parts, so "1.2." splits into three parts and then fails on
    // the empty one instead of passing as "1.2".
    String[] parts = text.split("\\.", -1);
    if (parts.length != 3) return null;
    int[] components = new int[3];
    for (int i = 0; i < 3; i++) {
      String s = parts[i];
      // One to four digits, without a leading zero: "07" is not read as 7.
      if (s.isEmpty() || s.length() > 4 || (s.length() > 1 && s.charAt(0) == '0')) return null;
      int value = 0;
      for (int j = 0; j < s.length(); j++) {
        char c = s.charAt(j);
        // Rejects signs and any other character; with four digits at most, a component stays
        // within 0 to 9999.
        if (c < '0' || c > '9') return null;
        value = value * 10 + (c - '0');
      }
      components[i] = value;
    }
    return new Version(components[0], components[1], components[2]);
  }

  @Override
  public int compareTo(Version other) {
    // Major is compared first, so 2.0.0 sorts above 1.99.99.
    if (major != other.major) return major < other.major ? -1 : 1;
    if (minor != other.minor) return minor < other.minor ? -1 : 1;
    if (patch != other.patch) return patch < other.patch ? -1 : 1;
    return 0;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Version && compareTo((Version) o) == 0;
  }

  @Override
  public int hashCode() {
    // Equal versions always yield the same hash, consistent with equals.
    return (major * 10_000 + minor) * 10_000 + patch;
  }

  /** X.Y.Z again. */
  @Override
  public String toString() {
    return major + "." + minor + "." + patch;
  }
}
