/*
 * Maps a company's numbered place to everything that keeps it apart on the device: the process
 * suffix, the data and preference suffixes, the entry folder, the job ids and the notice tag.
 * Callers first learn which places exist from several and forNewCompanies, then pick one with
 * firstFree. Later, ofProcess recovers the place of a running process. Every per-place getter goes
 * through check, so only 0 to MOST is accepted and anything else throws IllegalArgumentException.
 * The class holds no state.
 */
package delivery.shell.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Where a device's several companies live, so each company sees only its own place.
 *
 * <p>Place 0 is the only place there is below Android 9, or for a shell that knows no
 * several companies ({@code app} other than <b>merchant</b>). From Android 9 on a
 * merchant shell owns up to five numbered places, each with its own process, its own
 * preferences, its own job ids and its own notice tag.</p>
 *
 * <p>Place 0 runs in the process whose name is the package's own; the numbered places
 * run in {@code :c1} to {@code :c5}.</p>
 */
public final class Places {

  /** The only place there is until Android 9, and in a shell that knows no several companies. */
  public static final int SHARED = 0;

  /** From this Android version on a merchant shell has numbered places. */
  public static final int SEPARATE_FROM_SDK = 28;

  /** The {@code app} value that carries several companies at all. */
  public static final String MERCHANT = "merchant";

  /** At most this many numbered places, and so companies, a device runs at once. */
  public static final int MOST = 5;

  /**
   * The process-name marker of a numbered place, followed by the place's number
   * ({@code :c1} to {@code :c5}). {@link #ofProcess} reads it back.
   */
  private static final String PROCESS_MARK = ":c";

  private Places() {}

  /** Whether this shell and Android version know a second place at all. */
  public static boolean several(String shellApp, int sdk) {
    // Both conditions must hold: a courier shell on any version, or a merchant shell at sdk 27,
    // has only place 0.
    return MERCHANT.equals(shellApp) && sdk >= SEPARATE_FROM_SDK;
  }

  /** The places there are to spread companies over, in order. */
  public static List<Integer> forNewCompanies(String shellApp, int sdk) {
    List<Integer> places = new ArrayList<>();
    if (several(shellApp, sdk)) {
      // Yields 1 to MOST, here [1, 2, 3, 4, 5]; once places are separate, place 0 is never offered
      // to a new company.
      for (int place = 1; place < MOST + 1; place++) places.add(place);
    } else {
      places.add(SHARED);
    }
    return Collections.unmodifiableList(places);
  }

  /** The first place not in {@code taken} the next company goes to, or {@code -1} when all are taken. */
  public static int firstFree(Collection<Integer> taken, String shellApp, int sdk) {
    for (int place : forNewCompanies(shellApp, sdk)) {
      // Walks the places in ascending order, so with taken {1, 2, 4} the result is 3. In a
      // single-place shell the answer is 0, or -1 when 0 is already taken.
      if (!taken.contains(place)) return place;
    }
    return -1;
  }

  /** The {@code android:process} suffix a place runs in; empty for place 0. */
  public static String process(int place) {
    check(place);
    return place == SHARED ? "" : ":c" + place;
  }

  /** The suffix that marks a place's data ({@code c1} to {@code c5}), or {@code null} for place 0. */
  public static String dataSuffix(int place) {
    check(place);
    return place == SHARED ? null : "c" + place;
  }

  /** The place a process name belongs to; everything without a valid marker is place 0. */
  public static int ofProcess(String processName, String packageName) {
    if (processName == null || packageName == null) return SHARED;
    // The package name must be followed directly by the marker: "pkg:c3" passes, while
    // "pkg:remote" or "other:c3" count as place 0.
    if (!processName.startsWith(packageName + PROCESS_MARK)) return SHARED;
    String suffix = processName.substring((packageName + PROCESS_MARK).length());
    // Only a single digit from 1 to MOST is accepted, so "pkg:c6", "pkg:c0" and "pkg:c12" fall
    // back to place 0 instead of throwing.
    if (suffix.length() != 1 || suffix.charAt(0) < '1' || suffix.charAt(0) > '0' + MOST) {
      return SHARED;
    }
    return suffix.charAt(0) - '0';
  }

  /** The folder a place's company has in an entry: {@code company} for place 0, {@code companies/cN} otherwise. */
  public static String entryFolder(int place) {
    check(place);
    return place == SHARED ? "company" : ("companies/c" + place);
  }

  /** The preference file a place stores into: the shell's own name for place 0, with {@code -cN} otherwise. */
  public static String preferences(String shellPrefs, int place) {
    check(place);
    return place == SHARED ? shellPrefs : (shellPrefs + "-c" + place);
  }

  /** The job id a place's notice worker runs under: 8320 plus the place. */
  public static int noticeJobId(int place) {
    check(place);
    // Gives 8320 to 8325 for places 0 to 5, a range that never meets the wake ids 8340 to 8345.
    return 8320 + place;
  }

  /** The job id a place's wake worker runs under: 8340 plus the place, apart from the notice jobs. */
  public static int wakeJobId(int place) {
    check(place);
    return 8340 + place;
  }

  /** The tag a place's notices are shown under; place 0 keeps the plain {@code notice}. */
  public static String noticeTag(int place) {
    check(place);
    return place == SHARED ? "notice" : ("notice-c" + place);
  }

  private static void check(int place) {
    // Both bounds are inclusive: 0 and 5 pass, while -1 and 6 throw.
    if (place < SHARED || place > MOST)
      throw new IllegalArgumentException("no such place: " + place);
  }
}
