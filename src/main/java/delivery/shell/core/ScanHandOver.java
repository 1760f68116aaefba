/*
 * Filters scanner reads through offer, which is the only method that changes state. It keeps the
 * last accepted code and its time so it can drop quick repeats. It also keeps a flag that, when
 * scans in a row are off, closes the hand-over after the first success. The format list and the
 * window are fixed at construction.
 */
package delivery.shell.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/*
 * Decides which barcode reads are handed over to the page: a code in one of the
 * configured formats, printable, trimmed and at most MAX_CODE_LENGTH characters long.
 * Unless scans in a row are allowed, the first accepted code ends the hand-over. The
 * same code read again within the repeat window is ignored.
 */
public final class ScanHandOver {

  /** The longest repeat window allowed (ms). */
  public static final long MAX_REPEAT_WINDOW_MS = 10_000L;

  /** A barcode longer than this is not handed over. */
  public static final int MAX_CODE_LENGTH = 64;

  private final boolean inARow;
  private final long repeatWindowMs;
  private final List<String> formats;

  private boolean done;
  private String lastCode;
  private long lastAt;

  /** {@code formats} from {@link #formatsOf}; {@code windowMs} is clamped to the allowed range. */
  public ScanHandOver(boolean inARow, long windowMs, Collection<String> formats) {
    this.inARow = inARow;
    // A negative window becomes 0, which lets every repeat through; 30000 becomes 10000.
    this.repeatWindowMs = Math.max(0, Math.min(MAX_REPEAT_WINDOW_MS, windowMs));
    this.formats = Collections.unmodifiableList(new ArrayList<>(formats));
  }

  /** "qr,code128" → [qr, code128]: the comma-separated names, trimmed, empty ones dropped. */
  public static List<String> formatsOf(String configured) {
    List<String> formats = new ArrayList<>();
    // A null or blank configuration gives an empty list, and with it offer accepts nothing.
    for (String format : (configured == null ? "" : configured).split(",")) {
      if (!format.trim().isEmpty()) formats.add(format.trim());
    }
    return Collections.unmodifiableList(formats);
  }

  /** The accepted formats. */
  public List<String> formats() {
    return formats;
  }

  /**
   * One code the scanner just read: the trimmed code to hand over, or {@code null} when
   * the read is not accepted — the hand-over is done, the format is not accepted, the
   * code is empty, too long or not printable, or it repeats the last code within the
   * repeat window.
   */
  public String offer(String format, String code, long nowMs) {
    if (done && !inARow) return null;
    // Format names must match exactly, case included, as they came out of formatsOf.
    if (!formats.contains(format)) return null;
    if (code == null) return null;
    String trimmed = code.trim();
    if (trimmed.isEmpty() || trimmed.length() > MAX_CODE_LENGTH || !printable(trimmed)) return null;
    // Only the last accepted code counts, and rejected repeats leave lastAt alone. With a 2000 ms
    // window, "A" accepted at 1000 is refused at 2500 and accepted again at 3000.
    if (trimmed.equals(lastCode) && nowMs - lastAt < repeatWindowMs) return null;
    lastCode = trimmed;
    lastAt = nowMs;
    done = !inARow;
    return trimmed;
  }

  /** Whether an accepted code ended the hand-over. */
  public boolean isDone() {
    return done;
  }

  /** Whether codes keep being handed over one after another. */
  public boolean isInARow() {
    return inARow;
  }

  private static boolean printable(String code) {
    for (int i = 0; i < code.length(); i++) {
      char c = code.charAt(i);
      // Rejects C0 control characters and DEL; anything above 0x7F, non-ASCII letters included,
      // passes.
      if (c < 0x20 || c == 0x7F) return false;
    }
    return true;
  }
}
