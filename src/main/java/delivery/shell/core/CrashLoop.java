/*
 * Counts restarts after crashes and stops them when they come too fast: allow says yes at most
 * `most` times within any window of `windowMs`. Only allowed restarts are counted, so once the
 * oldest of them falls out of the window, one more is allowed. Times come from the caller, on a
 * clock that never runs back (the elapsed-time clock).
 */
package delivery.shell.core;

import java.util.ArrayDeque;

/** Whether one more restart is allowed, or the crashes come in a loop. */
public final class CrashLoop {

  private final int most;
  private final long windowMs;
  /** The times of the allowed restarts still inside the window, oldest first. */
  private final ArrayDeque<Long> allowed = new ArrayDeque<>();

  public CrashLoop(int most, long windowMs) {
    this.most = most;
    this.windowMs = windowMs;
  }

  /**
   * Whether a restart at {@code nowMs} is allowed. With (3, 60000): crashes at 0, 1000 and 2000
   * are allowed, one at 3000 is not, and one at 60000 is again, the first having left the window.
   */
  public synchronized boolean allow(long nowMs) {
    // A restart exactly windowMs ago is out of the window.
    while (!allowed.isEmpty() && nowMs - allowed.peekFirst() >= windowMs) allowed.pollFirst();
    if (allowed.size() >= most) return false;
    allowed.addLast(nowMs);
    return true;
  }
}
