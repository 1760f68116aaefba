/*
 * Paces the questions and requests that must not come too often: a daily ask, an ask at a pitch of
 * the caller's choosing, and a pause measured on the elapsed-time clock. Wall-clock times that run
 * backwards count as due, so a clock set back never silences an ask for long. The class holds no
 * state; callers keep their own times.
 */
package delivery.shell.core;

/** Whether enough time has passed since the last ask, and whether a pause still holds. */
public final class AskPace {

  /** One day, in milliseconds: the pace of every daily ask. */
  public static final long DAY_MS = 24L * 60 * 60 * 1000;

  private AskPace() {}

  /**
   * Whether a daily ask is due: a day or more has passed since {@code lastMs}, or the clock went
   * back. A {@code lastMs} of 0, never asked, is always due.
   */
  public static boolean dueDaily(long lastMs, long nowMs) {
    return due(lastMs, nowMs, DAY_MS);
  }

  /**
   * Whether an ask is due again: {@code pitchMs} or more since {@code lastMs} (exactly the pitch
   * is due), or the wall clock now stands before {@code lastMs}. A {@code lastMs} of 0 is due.
   */
  public static boolean due(long lastMs, long nowMs, long pitchMs) {
    // A clock set back would otherwise hold the ask until it caught up again, perhaps for years.
    return nowMs < lastMs || nowMs - lastMs >= pitchMs;
  }

  /**
   * Whether a pause set to end at {@code untilElapsed} (elapsed-time clock) still holds at
   * {@code nowElapsed}. No pause is longer than {@code maxMs}: an end further off than that was
   * set before the phone restarted, when the elapsed clock began again at 0, and holds nothing.
   * An end of 0, no pause, never holds.
   */
  public static boolean stillWaiting(long untilElapsed, long nowElapsed, long maxMs) {
    return nowElapsed < untilElapsed && untilElapsed - nowElapsed <= maxMs;
  }
}
